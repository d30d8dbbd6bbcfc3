/*
 * Drives the download flow end to end under Robolectric. The Portal HTTPS server serves a
 * temporary folder, and setup reads its page to store the session cookie in CookieManager and to
 * capture a download link. Each test then feeds a URL to the WebView's download listener. The
 * activity must ask for a document through ACTION_CREATE_DOCUMENT, and answer() returns the
 * destination Uri, whose writes land in the saved buffer. awaitUi() idles the main looper
 * repeatedly until a toast or dialog reports the outcome, and the Documents provider records which
 * destinations were deleted after a failure.
 */
package br.com.lanvivan.cliente

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.Portal
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /** The documents app behind the save dialog; it records the documents deleted. */
    class Documents : ContentProvider() {
        /**
         * Filled only by call(); the failure test expects one entry per failed download, each
         * equal to destination.
         */
        val deleted = mutableListOf<Uri?>()
        /**
         * Only the document-deletion method name is recorded; any other call is ignored, and every
         * call answers null.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            if (method == "android:deleteDocument") deleted += extras?.getParcelable<Uri>("uri")
            return null
        }
        /**
         * Returning true lets buildContentProvider(...).create() finish.
         */
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * These bytes are written to extrato.pdf and expected back byte for byte in saved; toByteArray
     * encodes them as UTF-8.
     */
    private val pdf = "%PDF-1.4 extrato de março".toByteArray()
    /**
     * Every simulated save-dialog answer hands back this Uri; its authority is documentos, the
     * same one the Documents provider is created under.
     */
    private val destination = Uri.parse("content://documentos/extrato")
    private val saved = ByteArrayOutputStream()
    /**
     * Registered under the documentos authority, so deletions of destination reach this instance.
     */
    private val documents = Robolectric.buildContentProvider(Documents::class.java).create("documentos").get()
    /**
     * lateinit because the link exists only once the portal page has been fetched in setup.
     */
    private lateinit var link: String
    private var controller = launch()

    @Before
    fun takeSessionFromPortalPage() {
        // The file must exist before the page is fetched, because the portal lists the folder's
        // files at request time.
        folder.newFile("extrato.pdf").writeBytes(pdf)
        Portal.start(folder.root)
        // As the WebView does: the page's cookie goes to CookieManager, its link is followed.
        val page = URL(PORTAL).openConnection() as HttpURLConnection
        CookieManager.getInstance().setCookie(PORTAL, page.getHeaderField("Set-Cookie"))
        val href = Regex("href=\"([^\"]+)\"").find(page.inputStream.reader().readText())!!.groupValues[1]
        link = URL(URL(PORTAL), href).toString()
        // Without this, opening destination for writing would have no stream to capture the file.
        shadowOf(controller.get().contentResolver).registerOutputStream(destination, saved)
    }

    /**
     * Fires the download as a clicked link would, with a filename in Content-Disposition and a
     * MIME type carrying a parameter. The first test expects the dialog type reduced to
     * application/pdf and its title taken from the filename.
     */
    private fun download(url: String = link) = shadowOf(controller.get().webView()).downloadListener
        .onDownloadStart(url, "Robolectric", "attachment; filename=\"extrato.pdf\"", "application/pdf; q=1", 0)

    private fun saveDialog() = shadowOf(controller.get()).nextStartedActivityForResult.intent

    /**
     * Simulates the user choosing destination; the recreate test passes the new activity instance.
     */
    private fun answer(dialog: Intent, activity: Activity = controller.get()) =
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().setData(destination))

    /**
     * Up to 400 tries with 25 ms sleeps gives a download about 10 seconds before the test fails.
     */
    private fun awaitUi(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("the download did not finish")
    }

    private fun failure(): String {
        // Waits until the latest toast no longer shows the in-progress text, then returns that
        // final message.
        awaitUi { !ShadowToast.getTextOfLatestToast().startsWith("Baixando") }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun savesPortalFileToChosenDocument() {
        download()
        val dialog = saveDialog()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.action)
        assertEquals("application/pdf", dialog.type)
        assertEquals("extrato.pdf", dialog.getStringExtra(Intent.EXTRA_TITLE))
        answer(dialog)
        awaitUi { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertArrayEquals(pdf, saved.toByteArray())

        // The result dialog offers share on the neutral button and open on the negative one; each
        // click is followed by idle() so the started activity is recorded.
        val shown = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Arquivo salvo", shadowOf(shown).title)
        shown.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Share goes through a chooser, so the ACTION_SEND intent is nested in EXTRA_INTENT.
        val share = shadowOf(controller.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to destination, share.action to share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to destination, open.action to open.data)
    }

    @Test
    fun failedDownloadsDeleteTheDocumentAndSayWhy() {
        // The folder has no nada.pdf, so the portal's redirect ends in 404 and the message carries
        // that code.
        download("https://app.example/painel/baixar.php?f=nada.pdf")
        answer(saveDialog())
        assertEquals("Download indisponível (código 404). Entre novamente e tente.", failure())

        // Without the cookie the portal returns its login page with status 200, so this failure is
        // recognised by something other than the status code.
        CookieManager.getInstance().removeAllCookies(null)
        download()
        answer(saveDialog())
        assertEquals("Sua sessão expirou ou o arquivo está indisponível. Entre novamente.", failure())
        // Both failures deleted the document that had already been created.
        assertEquals(listOf(destination, destination), documents.deleted)
    }

    @Test
    fun downloadsRefusedWhileBusyCancelledOrOffSite() {
        download()
        val dialog = saveDialog()
        // While the first save dialog is still open, a second download is refused.
        download()
        assertEquals("Aguarde o download atual.", ShadowToast.getTextOfLatestToast())
        shadowOf(controller.get()).receiveResult(dialog, Activity.RESULT_CANCELED, null)
        assertEquals("Download cancelado.", ShadowToast.getTextOfLatestToast())

        // A host other than the portal is not downloaded; its URL is handed to another app
        // instead.
        download("https://arquivos.example/extrato.pdf")
        assertEquals("https://arquivos.example/extrato.pdf", shadowOf(controller.get()).nextStartedActivity.dataString)

        // From here, starting an activity with no resolvable handler fails, so the save dialog
        // cannot open.
        shadowOf(controller.get().application).checkActivities(true)
        download()
        assertEquals("Não foi possível abrir a janela para salvar.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreatedActivityStillSavesThePendingDownload() {
        val page = "https://app.example/painel/arquivos.php"
        shadowOf(controller.get().webView()).pushEntryToHistory(PORTAL)
        shadowOf(controller.get().webView()).pushEntryToHistory(page)
        download()
        val dialog = saveDialog()
        // The save dialog is still pending when the activity is replaced; the new instance must
        // keep the WebView history and the pending download.
        controller = controller.recreate()

        val again = controller.get()
        assertEquals(page, again.webView().url)
        again.onBackPressed()
        assertEquals(PORTAL, again.webView().url)
        // The result goes to the new instance, which must still know where to fetch and write the
        // file.
        answer(dialog, again)
        awaitUi { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertArrayEquals(pdf, saved.toByteArray())
    }
}
