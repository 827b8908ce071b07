/*
 * Hosts a web app in a WebView and bridges it to native barcode scanning and file downloads.
 * onCreate configures the WebView and exposes the activity to page script as "Android". The page
 * calls scanBarCode, which opens BarcodeCaptureActivity; onActivityResult passes the scanned text
 * back through insertBarcodeIntoPage. WebClient runs the page's version-warning script on every
 * committed page and records report export links in downloadUrl. DownloadHandler acts only while a
 * link is recorded, queues that link with DownloadManager, then clears it.
 */
package com.valretro.muhasebev2

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.valretro.muhasebev2.scanner.barcode.BarcodeCaptureActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.vision.barcode.Barcode
import java.net.URLDecoder

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * evaluateJavascript exists only from KitKat, so older devices run the same call by
         * loading a javascript: URL.
         */
        fun showVersionWarning(activity: MainActivity){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.webView!!.evaluateJavascript("yeniVersiyonUyari();", null);
            } else {
                activity.webView!!.loadUrl("javascript:yeniVersiyonUyari();");
            }
        }
    }

    private var webView: WebView? = null
    /**
     * An empty string means no export link is pending. WebClient sets it and DownloadHandler reads
     * it and resets it.
     */
    private var downloadUrl: String = ""
    /**
     * Links scanBarCode's startActivityForResult call to the matching branch in onActivityResult.
     */
    private val barcodeRequestCode: Int = 1

    private fun insertBarcodeIntoPage(barcodeContent: String) {
        // Escape the scanned text so it stays inside the JavaScript string literal
        val escapedContent = barcodeContent.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        // Before KitKat the script travels as a URL, so the escaped text is also URI-encoded
        // there. For example, a'b becomes a\'b before encoding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            webView!!.evaluateJavascript("insertBarcode('" + escapedContent + "');", null);
        } else {
            webView!!.loadUrl("javascript:insertBarcode('" + Uri.encode(escapedContent) + "');");
        }
    }

    fun setDownloadUrl(url: String){
        downloadUrl = url
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            barcodeRequestCode -> {
                if (resultCode == CommonStatusCodes.SUCCESS)
                {
                    // A success result with null data still calls insertBarcode, with an empty
                    // string.
                    val barcodeContent: String = if(data != null) {
                        data.getParcelableExtra<Barcode>("Barcode")!!.displayValue
                    } else {
                        ""
                    }

                    insertBarcodeIntoPage(barcodeContent)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // Back only walks the WebView history. On the first page it does nothing.
        if(webView!!.canGoBack())
            webView!!.goBack()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        if (webView != null) {
            webView!!.webViewClient = WebClient(this)
            webView!!.settings.setAppCacheEnabled(false)
            webView!!.clearCache(true);
            val webSettings = webView!!.settings
            webSettings.javaScriptEnabled = true
            // Page script reaches only the methods marked @JavascriptInterface, here scanBarCode.
            webView!!.addJavascriptInterface(this, "Android")
            webView!!.setDownloadListener(DownloadHandler(this))
            // When state is being restored, the initial load is skipped because
            // onRestoreInstanceState reloads the saved WebView history.
            if (savedInstanceState == null)
                webView!!.loadUrl("https://mobil.example")
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (webView != null)
            webView!!.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView!!.saveState(outState)
    }

    @JavascriptInterface
    fun scanBarCode() {
        val intent = Intent(applicationContext, BarcodeCaptureActivity::class.java)
        startActivityForResult(intent, barcodeRequestCode)
    }

    class WebClient(private val activity: MainActivity): WebViewClient() {
        override fun onPageCommitVisible(view: WebView?, url: String?) {
            showVersionWarning(activity)
            super.onPageCommitVisible(view, url)
        }
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Remember report export links so the next download fetches them
            if (url!!.contains("export_") && url.contains("FastReport.Export.axd")){
                activity.setDownloadUrl(url)
            }

            // The default returns false, so the WebView still loads the link itself after it is
            // recorded.
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    class DownloadHandler(private val activity: MainActivity): DownloadListener {
        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            // Downloads start only while an export link is recorded. Other downloads are ignored.
            if (activity.downloadUrl != ""){
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // The request fetches the recorded export link, while the cookies and the file
                    // name come from the url that the WebView reports.
                    val request = DownloadManager.Request(Uri.parse(activity.downloadUrl))

                    request.setMimeType(mimetype)

                    // The WebView's cookies are forwarded so the DownloadManager request carries
                    // the same session as the page.
                    val cookies = CookieManager.getInstance().getCookie(url);
                    // The guessed name is URL-decoded, so a%20b.pdf becomes a b.pdf.
                    val fileName = URLDecoder.decode(URLUtil.guessFileName(url, contentDisposition, mimetype), "UTF-8");

                    request.addRequestHeader("Cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    request.setTitle(fileName);

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                    val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager;
                    dm.enqueue(request);

                    Toast.makeText(activity.applicationContext, "Dosya indiriliyor", Toast.LENGTH_LONG).show();
                } else {
                    // Nothing is queued on this path. Because the link is cleared below, the
                    // export must be triggered again after permission is granted.
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                }

                // This runs on both branches, so each recorded link is used for at most one
                // download attempt.
                activity.setDownloadUrl("");
            }
        }
    }
}
