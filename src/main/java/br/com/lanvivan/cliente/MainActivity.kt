/*
 * Wraps the customer portal in a single WebView and keeps page navigation, uploads, popups and
 * downloads on the portal's HTTPS host, handing other links to outside apps. onCreate sets up the
 * WebView clients. Upload requests go through filePicker. Downloads go through requestDownload,
 * then savePicker, then saveDownload, in that order. pendingDownload holds a download from the
 * moment the save dialog opens until its result arrives, and downloading blocks new requests while
 * a background thread copies the file. Saved instance state keeps the WebView history and any
 * pending download, so a recreated activity can still finish the save.
 */
package br.com.lanvivan.cliente

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.DocumentsContract
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : ComponentActivity() {

    /**
     * One download request. The cookie and agent are captured when the request is made, so the
     * worker thread can resend the portal session without reading CookieManager or WebView
     * settings.
     */
    private data class Download(
        val url: String,
        val name: String,
        val mime: String,
        val cookie: String,
        val agent: String
    )

    /**
     * Assigned in onCreate; every other method assumes onCreate has already run.
     */
    private lateinit var webView: WebView

    private val portal = "https://app.example/painel/cliente.php"
    /**
     * Holds the page's upload callback until filePicker returns. Every path gives it a value or
     * null and then clears it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set when the save dialog opens and cleared when savePicker returns or the launch fails.
     * While it is non-null, requestDownload refuses new downloads.
     */
    private var pendingDownload: Download? = null
    /**
     * True from saveDownload until the worker thread reports back through runOnUiThread; it is
     * read and written only on the UI thread.
     */
    private var downloading = false
    /**
     * Tracks hidden popup WebViews so onDestroy can destroy any that never navigated.
     */
    private val popupViews = mutableSetOf<WebView>()

    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uris = WebChromeClient.FileChooserParams
            .parseResult(result.resultCode, result.data)
            ?.filter { it.scheme == "content" }
            ?.toTypedArray()

        // The callback is answered even on cancel, so the page's file input can be used again.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    private val savePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val request = pendingDownload
        // Cleared before the result is checked, so a cancelled or failed dialog never leaves
        // downloads blocked.
        pendingDownload = null
        val destination = result.data?.data

        // request is null when the activity was recreated and the bundle held no download_url.
        if (result.resultCode == RESULT_OK && destination != null && request != null) {
            saveDownload(request, destination)
        } else {
            toast("Download cancelado.")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A FrameLayout wraps the WebView so hidden popups can sit beside it and inset padding
        // applies to the container.
        val shell = FrameLayout(this)
        webView = WebView(this)
        shell.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        setContentView(shell)

        ViewCompat.setOnApplyWindowInsetsListener(shell) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The bottom padding is the larger of the navigation bar and the keyboard. For
            // example, bars.bottom 48 and ime 800 give 800, so the page shrinks above the keyboard
            // in edge-to-edge mode.
            val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
            insets
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = true
            // With multiple windows on, target=_blank links and window.open calls arrive at
            // onCreateWindow instead of loading in place.
            setSupportMultipleWindows(true)
        }

        CookieManager.getInstance().setAcceptCookie(true)

        // Every download goes through requestDownload; the content length is ignored.
        webView.setDownloadListener { url, agent, disposition, mime, _ ->
            requestDownload(url, agent, disposition, mime)
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Portal URLs load in place (false lets WebView continue). Everything else is
                // cancelled, and only top-frame navigations are opened outside, so frame
                // navigations to other hosts are just dropped.
                if (request.url.ownSite()) return false
                if (request.isForMainFrame) external(request.url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Writes cookies to storage after each page, so the session survives process
                // death.
                CookieManager.getInstance().flush()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: WebChromeClient.FileChooserParams
            ): Boolean {
                // Only portal pages may open the picker. Other pages get null at once, and
                // returning true tells WebView the request was handled.
                if (!Uri.parse(view.url.orEmpty()).ownSite()) {
                    callback.onReceiveValue(null)
                    return true
                }
                // A callback still waiting from an earlier chooser is answered with null before it
                // is replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback

                try {
                    // createIntent builds the picker from the page's accept types;
                    // CATEGORY_OPENABLE asks only for items that can be opened as streams.
                    filePicker.launch(params.createIntent().apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                    })
                } catch (_: Exception) {
                    // If no activity can take the intent, the page is released with null so it
                    // does not wait forever.
                    fileCallback?.onReceiveValue(null)
                    fileCallback = null
                    toast("Não foi possível abrir o seletor de fotos / arquivos.")
                }
                return true
            }

            override fun onCreateWindow(
                view: WebView,
                dialog: Boolean,
                userGesture: Boolean,
                message: Message
            ): Boolean {
                // Returning false refuses windows that scripts open without a user gesture.
                if (!userGesture) return false

                // A janela auxiliar só captura a primeira navegação e é descartada em seguida.
                val popup = WebView(this@MainActivity)
                popupViews.add(popup)
                (webView.parent as? FrameLayout)?.addView(popup, FrameLayout.LayoutParams(1, 1))
                // This client takes the popup's first navigation. Portal URLs load in the main
                // view and other URLs go outside. Removal and destroy are posted so they run after
                // this callback returns.
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        popupView: WebView,
                        request: WebResourceRequest
                    ): Boolean {
                        if (request.url.ownSite()) {
                            webView.loadUrl(request.url.toString())
                        } else {
                            external(request.url)
                        }
                        popupView.post {
                            popupViews.remove(popupView)
                            (popupView.parent as? FrameLayout)?.removeView(popupView)
                            popupView.destroy()
                        }
                        return true
                    }
                }

                // The transport hands the popup to WebView, and sendToTarget completes window
                // creation, after which the popup starts loading and reaches the client above.
                val transport = message.obj as WebView.WebViewTransport
                transport.webView = popup
                message.sendToTarget()
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through WebView history and closes the activity only when none is
                // left.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // Rebuilds pendingDownload after recreation so the savePicker result that is still due can
        // be served. Cookie and agent are read again because they are not saved; missing keys fall
        // back to the default name and type.
        savedInstanceState
            ?.getString("download_url")
            ?.let { url ->
                pendingDownload = Download(
                    url = url,
                    name = savedInstanceState.getString("download_name") ?: "arquivo",
                    mime = savedInstanceState.getString("download_mime") ?: "application/octet-stream",
                    cookie = CookieManager.getInstance().getCookie(url).orEmpty(),
                    agent = webView.settings.userAgentString
                )
            }

        // If there is no bundle, or restoreState returns null, the portal loads fresh.
        if (savedInstanceState?.let { webView.restoreState(it) } == null) {
            webView.loadUrl(portal)
        }
    }

    private fun requestDownload(
        url: String,
        agent: String?,
        disposition: String?,
        mime: String?
    ) {
        // Off-site downloads are handed to outside apps instead of being fetched here.
        if (!Uri.parse(url).ownSite()) {
            external(Uri.parse(url))
            return
        }
        // Only one download is allowed at a time, covering both the dialog stage and the copy
        // stage.
        if (pendingDownload != null || downloading) {
            toast("Aguarde o download atual.")
            return
        }

        // Parameters are stripped and a slash is required. For example, "text/csv; charset=utf-8"
        // becomes "text/csv", while "binary" or null becomes application/octet-stream.
        val type = mime?.substringBefore(';')?.takeIf { it.contains('/') }
            ?: "application/octet-stream"
        // Every character other than letters, digits, dot, underscore, space and hyphen becomes an
        // underscore. For example, "relatório #3.pdf" becomes "relatório _3.pdf". The name is cut
        // to 150 characters, and a blank result becomes "arquivo".
        val suggestedName = URLUtil.guessFileName(url, disposition, type)
            .replace(Regex("[^\\p{L}\\p{N}._ -]"), "_")
            .take(150)
            .ifBlank { "arquivo" }

        pendingDownload = Download(
            url = url,
            name = suggestedName,
            mime = type,
            cookie = CookieManager.getInstance().getCookie(url).orEmpty(),
            agent = agent ?: webView.settings.userAgentString
        )

        try {
            // The user picks the destination; the type and suggested name prefill the dialog.
            savePicker.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                this.type = type
                putExtra(Intent.EXTRA_TITLE, suggestedName)
            })
        } catch (_: Exception) {
            // Clearing the request on launch failure keeps later downloads from being blocked.
            pendingDownload = null
            toast("Não foi possível abrir a janela para salvar.")
        }
    }

    /**
     * Runs network and file work on a plain thread and returns to the UI through runOnUiThread on
     * both the success and failure paths.
     */
    private fun saveDownload(request: Download, destination: Uri) {
        downloading = true
        toast("Baixando ${request.name}…")

        Thread {
            var connection: HttpURLConnection? = null
            try {
                var target = request.url
                var redirects = 0
                var saved = false

                // Redirects are followed by hand so every hop is checked with ownSite before
                // connecting. A file reached after five redirects is saved; a sixth redirect ends
                // the loop unsaved.
                while (redirects < 6) {
                    if (!Uri.parse(target).ownSite()) {
                        throw IllegalStateException("Destino do download não autorizado.")
                    }

                    connection = (URL(target).openConnection() as HttpURLConnection).apply {
                        // Automatic following is off so a redirect can never reach a host that was
                        // not checked.
                        instanceFollowRedirects = false
                        connectTimeout = 20_000
                        readTimeout = 30_000
                        setRequestProperty("User-Agent", request.agent)
                        // The captured Cookie header is sent with each request.
                        setRequestProperty("Cookie", request.cookie)
                    }

                    val code = connection.responseCode
                    if (code in listOf(301, 302, 303, 307, 308)) {
                        val next = connection.getHeaderField("Location")
                            ?: throw IllegalStateException("Redirecionamento inválido.")
                        // Location is resolved against the current URL. For example,
                        // ".../painel/a.php" with "b.php" becomes ".../painel/b.php".
                        target = URL(URL(target), next).toString()
                        connection.disconnect()
                        redirects++
                        continue
                    }

                    if (code != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("Download indisponível (código $code). Entre novamente e tente.")
                    }

                    val contentType = connection.contentType.orEmpty()
                    // A 200 response with HTML means the portal sent a page instead of the file,
                    // so it is treated as a failure.
                    if (contentType.contains("text/html", ignoreCase = true)) {
                        throw IllegalStateException(
                            "Sua sessão expirou ou o arquivo está indisponível. Entre novamente."
                        )
                    }

                    // The destination is opened in "w" mode; use closes both streams even if the
                    // copy throws.
                    connection.inputStream.use { input ->
                        val output = contentResolver.openOutputStream(destination, "w")
                            ?: throw IllegalStateException("Não foi possível salvar nessa pasta.")
                        output.use { input.copyTo(it) }
                    }
                    saved = true
                    break
                }

                // saved stays false only when the loop ended after the sixth redirect.
                if (!saved) {
                    throw IllegalStateException("Muitos redirecionamentos ao baixar.")
                }

                runOnUiThread {
                    // The flag is cleared before the finishing check, so downloads unblock even
                    // when no dialog is shown.
                    downloading = false
                    if (isFinishing || isDestroyed) return@runOnUiThread

                    AlertDialog.Builder(this)
                        .setTitle("Arquivo salvo")
                        .setMessage(request.name)
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Compartilhar") { _, _ ->
                            try {
                                val share = Intent(Intent.ACTION_SEND).apply {
                                    type = request.mime
                                    putExtra(Intent.EXTRA_STREAM, destination)
                                    // The read grant lets the receiving app open the destination
                                    // URI.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                startActivity(Intent.createChooser(share, "Compartilhar arquivo"))
                            } catch (_: Exception) {
                                toast("Arquivo salvo na pasta escolhida.")
                            }
                        }
                        .setNegativeButton("Abrir") { _, _ ->
                            try {
                                val open = Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(destination, request.mime)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                startActivity(open)
                            } catch (_: Exception) {
                                toast("Arquivo salvo. Nenhum aplicativo disponível para esse formato.")
                            }
                        }
                        .show()
                }
            } catch (exception: Exception) {
                try {
                    // Removes the empty or partly written document the user created; any failure
                    // here is ignored.
                    DocumentsContract.deleteDocument(contentResolver, destination)
                } catch (_: Exception) { }
                runOnUiThread {
                    downloading = false
                    if (!isDestroyed) {
                        // The exception message is shown as the user-facing text, with a generic
                        // fallback when it is null.
                        toast(exception.message ?: "Falha no download. Tente novamente.")
                    }
                }
            } finally {
                // Closes the last connection; connections that redirected were already closed in
                // the loop.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Saves WebView history plus the pending download's URL, name and type; cookie and agent are
     * rebuilt in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        pendingDownload?.let {
            outState.putString("download_url", it.url)
            outState.putString("download_name", it.name)
            outState.putString("download_mime", it.mime)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Writes cookies to storage when the app leaves the foreground.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Answers any waiting upload callback, destroys leftover popups, and detaches and destroys
        // the main WebView before super.
        fileCallback?.onReceiveValue(null)
        fileCallback = null
        popupViews.forEach { it.destroy() }
        popupViews.clear()
        webView.stopLoading()
        (webView.parent as? FrameLayout)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Matches only https on the portal host, ignoring case, on the default port or 443. For
     * example, port 8443 or http gives false.
     */
    private fun Uri.ownSite(): Boolean =
        scheme == "https" &&
            host.equals("app.example", ignoreCase = true) &&
            (port == -1 || port == 443)

    private fun external(uri: Uri) {
        // Only web, phone and mail links leave the app; other schemes are ignored without any
        // message.
        if (uri.scheme !in listOf("https", "http", "tel", "mailto")) return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            toast("Nenhum aplicativo disponível para abrir este link.")
        }
    }

    private fun toast(message: String) {
        // Messages always use LENGTH_LONG.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
