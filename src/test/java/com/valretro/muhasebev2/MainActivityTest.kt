/*
 * Robolectric tests that drive MainActivity and check its visible effects on the WebView shadow,
 * the download manager, toasts and started activities. The fields build a fully set-up activity.
 * JUnit makes a new test instance for each test method, so every test starts with a fresh activity
 * and WebView. The tests cover the initial load, the barcode scan round trip through
 * BarcodeCaptureActivity, a page-commit hook, report downloads that depend on storage permission,
 * and WebView history surviving recreation.
 */
package com.valretro.muhasebev2

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.os.Bundle
import android.util.SparseArray
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.valretro.muhasebev2.scanner.barcode.BarcodeCaptureActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)!!
    private val shadowWebView = shadowOf(webView)

    /**
     * Checks the JavaScript interface, client and download listener that MainActivity attaches to
     * a WebView. It is reused after recreation to prove a new view gets the same wiring.
     */
    private fun assertWebApp(view: WebView, activity: MainActivity) {
        assertSame(activity, shadowOf(view).getJavascriptInterface("Android"))
        assertTrue(shadowOf(view).webViewClient is MainActivity.WebClient)
        assertTrue(shadowOf(view).downloadListener is MainActivity.DownloadHandler)
    }

    @Test
    fun opensWebApp() {
        assertEquals("https://mobil.example", shadowWebView.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertWebApp(webView, activity)
    }

    @Test
    fun scansBarcodeIntoPage() {
        activity.scanBarCode()
        // The intent that scanBarCode started is reused both to launch the scanner and to route
        // its result back to the activity.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, intent).setup().get()
        // The value holds a quote, a backslash and a newline to exercise escaping. The raw text
        // a'b\c, newline, d must arrive in the page as insertBarcode('a\'b\\c\nd');
        val barcodes = SparseArray<Barcode>().apply { put(0, Barcode().apply { displayValue = "a'b\\c\nd" }) }
        scanner.receiveDetections(Detector.Detections(barcodes, Frame.Metadata(), true))
        shadowOf(activity).receiveResult(intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("insertBarcode('a\\'b\\\\c\\nd');", shadowWebView.lastEvaluatedJavascript)
        // A result with code 0 and no data still calls insertBarcode, with an empty string.
        shadowOf(activity).receiveResult(intent, 0, null)
        assertEquals("insertBarcode('');", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun warnsOfNewVersion() {
        shadowWebView.webViewClient.onPageCommitVisible(webView, "https://mobil.example")
        assertEquals("yeniVersiyonUyari();", shadowWebView.lastEvaluatedJavascript)
    }

    @Test
    fun downloadsReportExport() {
        val url = "https://mobil.example/FastReport.Export.axd?s=export_1"
        // The lambda lets the same download event be fired several times. The content length 9 is
        // only passed through.
        val download = { shadowWebView.downloadListener.onDownloadStart(url, "UA", "attachment; filename=r.pdf", "application/pdf", 9) }
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        CookieManager.getInstance().setCookie(url, "id=7")
        shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, url)
        download()
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Once permission is granted, this repeated download is expected to enqueue nothing. A
        // further shouldOverrideUrlLoading for the export URL is needed before the next download
        // is accepted.
        download()
        assertEquals(0, manager.requestCount)
        shadowWebView.webViewClient.shouldOverrideUrlLoading(webView, url)
        download()
        val request = shadowOf(manager.getRequest(0))
        assertEquals(url, request.uri.toString())
        // The cookie set for the URL and the user agent given to onDownloadStart become the
        // request headers.
        assertEquals("[Pair{Cookie id=7}, Pair{User-Agent UA}]", request.requestHeaders.toString())
        assertEquals("r.pdf", request.title)
        // The file name is taken from the content-disposition header, both for the title and for
        // the path under Download.
        assertTrue(request.destination.path!!.endsWith("/Download/r.pdf"))
        assertEquals("Dosya indiriliyor", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goesBackAndKeepsHistoryWhenRecreated() {
        shadowWebView.pushEntryToHistory("https://mobil.example")
        shadowWebView.pushEntryToHistory("https://mobil.example/b")
        // History pushed before recreation must be restored into the new WebView. The view must
        // show the last entry, and back must return to the previous one.
        controller.recreate()
        val newView = controller.get().findViewById<WebView>(R.id.webview)!!
        assertWebApp(newView, controller.get())
        assertEquals("https://mobil.example/b", newView.url)
        controller.saveInstanceState(Bundle())
        controller.get().onBackPressed()
        assertEquals("https://mobil.example", newView.url)
    }
}
