// Stand-in for the CalCon framework's web page screen, which cannot be had here: it shows the
// page of its "link" extra in a WebView.
package com.calcon.framework.ui.activities

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra("link")?.let { webView.loadUrl(it) }
    }
}
