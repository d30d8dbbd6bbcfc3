/*
 * Checks the launcher activity's WebView shell through Robolectric shadows. launch() starts
 * whatever activity the manifest's launcher intent names, and webView() digs the WebView out of
 * the layout. request() builds the WebResourceRequest that shouldOverrideUrlLoading receives.
 * Tests call the installed WebViewClient and WebChromeClient directly, then inspect started
 * intents, toasts, the shell's children and the answers list filled by the file-chooser callback.
 * DownloadTest reuses launch(), webView(), request() and PORTAL.
 */
package br.com.lanvivan.cliente

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The first page loaded. Links keep to the WebView only with https, this host in any letter case,
 * and port 443.
 */
const val PORTAL = "https://app.example/painel/cliente.php"

/** Launches the app as Android does: the manifest's launcher entry names the activity. */
fun launch(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    // Fails here if the manifest declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup() takes the activity through creation to a resumed, visible state, so its WebView is
    // already in place.
    return Robolectric.buildActivity(type, intent).setup()
}

/**
 * Assumes the content view's first child is a FrameLayout whose first child is the WebView. Popups
 * join the same FrameLayout, so index 0 stays the main page.
 */
fun Activity.webView() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0) as WebView

/**
 * Only the URL and main-frame flag vary; the rest describe a user-tapped GET.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = launch()
    private val activity = controller.get()
    private val web = activity.webView()
    private val shell = web.parent as FrameLayout
    /**
     * Each chooser callback appends its answer: the picked Uris, or null when the page is released
     * without files.
     */
    private val answers = mutableListOf<List<Uri>?>()

    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Returns whether the activity accepted the chooser request.
     */
    private fun showChooser() = shadowOf(web).webChromeClient.onShowFileChooser(
        web,
        { answers += it?.toList() },
        object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
    )

    /**
     * Mimics window.open: the new WebView comes back through the WebViewTransport in the message,
     * and null means the activity refused to open a window.
     */
    private fun popup(gesture: Boolean = true): WebView? {
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = web.WebViewTransport()
        if (!shadowOf(web).webChromeClient.onCreateWindow(web, false, gesture, message)) return null
        return (message.obj as WebView.WebViewTransport).webView
    }

    @Test
    fun opensPortalInPaddedWebView() {
        assertEquals(1, shell.childCount)
        assertEquals(PORTAL, shadowOf(web).lastLoadedUrl)
        with(web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            assertFalse(allowFileAccess)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())

        // System bars give top 24 and bottom 48, and the keyboard gives bottom 800; the expected
        // bottom padding of 800 shows the keyboard inset wins.
        ViewCompat.dispatchApplyWindowInsets(
            shell,
            WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
                .build()
        )
        assertEquals(listOf(0, 24, 0, 800), with(shell) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })

        val info = activity.applicationInfo
        assertEquals(activity.getString(R.string.app_name), info.loadLabel(activity.packageManager))
        assertEquals(R.style.Theme_ImperioAreaDoCliente, info.theme)
        assertEquals(R.mipmap.ic_launcher, info.icon)
    }

    @Test
    fun portalLinksLoadInPlaceAndOthersGoOutside() {
        val client = shadowOf(web).webViewClient
        // An uppercase host and an explicit :443 still count as the portal, so the page loads in
        // place and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://APP.example:443/painel/faturas.php")))
        assertNull(started())
        // Plain http, another host, another port and a tel: link each leave through ACTION_VIEW
        // with the URL unchanged.
        for (url in listOf("https://loja.example/", "http://app.example/", "https://app.example:8443/", "tel:5551")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            assertEquals(Intent.ACTION_VIEW to url, started().let { it.action to it.dataString })
        }
        // A subframe to another host is blocked but opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://loja.example/frame", mainFrame = false)))
        assertNull(started())
    }

    @Test
    fun otherSchemesAreIgnoredAndMissingAppsAreToldOf() {
        val client = shadowOf(web).webViewClient
        // intent: URLs are swallowed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan")))
        assertNull(started())
        shadowOf(activity.application).checkActivities(true)
        client.shouldOverrideUrlLoading(web, request("https://loja.example/"))
        assertEquals("Nenhum aplicativo disponível para abrir este link.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun uploadsPickedContentFiles() {
        assertTrue(showChooser())
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("image/*", picker.type)
        // The activity adds CATEGORY_OPENABLE, which createIntent() did not set.
        assertTrue(Intent.CATEGORY_OPENABLE in picker.categories)
        val picked = ClipData.newRawUri(null, Uri.parse("content://docs/1"))
        // Of the two items only the content: Uri reaches the page; the file: one is dropped.
        picked.addItem(ClipData.Item(Uri.parse("file:///sdcard/2")))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals(listOf(listOf(Uri.parse("content://docs/1"))), answers)
    }

    @Test
    fun uploadsAnswerNullWhenNothingIsPicked() {
        showChooser()
        shadowOf(activity).receiveResult(
            shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null
        )
        assertEquals(listOf(null), answers)
        showChooser()
        showChooser()
        assertEquals(listOf(null, null), answers) // the earlier waiting page is released

        shadowOf(activity.application).checkActivities(true)
        // answers grows from 2 to 4: the chooser left pending is released with null, and this one
        // gets null because no picker can start.
        showChooser()
        assertEquals(4, answers.size)
        assertEquals("Não foi possível abrir o seletor de fotos / arquivos.", ShadowToast.getTextOfLatestToast())

        web.loadUrl("https://loja.example/")
        // Off the portal host the request is still accepted but answered null at once, the fifth
        // null.
        assertTrue(showChooser())
        assertEquals(listOf<List<Uri>?>(null, null, null, null, null), answers)
    }

    @Test
    fun popupsHandOnTheirFirstNavigationAndGo() {
        val portal = popup()!!
        val outside = popup()!!
        // Both popups sit beside the main WebView.
        assertEquals(3, shell.childCount)
        val page = "https://app.example/painel/boleto.php"
        // Each popup lasts only until its first navigation. A portal URL moves to the main
        // WebView, an outside one goes to ACTION_VIEW, and both popups are then removed and
        // destroyed.
        assertTrue(shadowOf(portal).webViewClient.shouldOverrideUrlLoading(portal, request(page)))
        shadowOf(outside).webViewClient.shouldOverrideUrlLoading(outside, request("https://banco.example/"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(page, web.url)
        assertEquals("https://banco.example/", started().dataString)
        assertEquals(1, shell.childCount)
        assertTrue(shadowOf(portal).wasDestroyCalled() && shadowOf(outside).wasDestroyCalled())

        // Without a user gesture the window is refused and no view is added.
        assertNull(popup(gesture = false))
        assertEquals(1, shell.childCount)
    }

    @Test
    fun backStepsThroughHistoryThenCloses() {
        // The pages that the WebView has visited.
        shadowOf(web).pushEntryToHistory(PORTAL)
        shadowOf(web).pushEntryToHistory("https://app.example/painel/faturas.php")
        activity.onBackPressed()
        assertEquals(PORTAL, web.url)
        // One history step remains, so back navigates instead of finishing; the second press, with
        // nothing left, finishes.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyReleasesUploadPopupsAndWebView() {
        showChooser()
        val left = popup()!!
        controller.pause().stop().destroy()
        // Destroying answers the waiting chooser with null, destroys the popup and the main
        // WebView, and detaches the WebView from the shell.
        assertEquals(listOf(null), answers)
        assertTrue(shadowOf(left).wasDestroyCalled() && shadowOf(web).wasDestroyCalled())
        assertNull(web.parent)
    }
}
