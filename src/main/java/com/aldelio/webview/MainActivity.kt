/*
 * Builds one WebView with JavaScript and DOM storage on, joins it to a NativeBridge and loads the
 * shop start page. Each page start and each resume, pause and destroy is passed on to the bridge,
 * so the bridge must exist before any of these can fire. onCreate assigns the bridge and installs
 * it before calling loadUrl.
 */
package com.aldelio.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** The screen Android launches: the shop page in a full-screen WebView, joined to [NativeBridge]. */
class MainActivity : Activity() {

    companion object {
        const val START_URL = "https://shop-myads.com"
    }

    /**
     * Assigned once in onCreate and readable from outside, which lets tests attach a native card
     * listener; reading it before onCreate throws.
     */
    lateinit var bridge: NativeBridge
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // The client is set before the bridge is assigned, but this callback only runs
                // after loadUrl, by which time the bridge is set.
                bridge.onPageStarted()
            }
        }
        setContentView(webView)
        // The page channel must be in place before the page loads.
        bridge = NativeBridge(this, webView)
        bridge.install()
        webView.loadUrl(START_URL)
    }

    override fun onResume() {
        super.onResume()
        bridge.onResume()
    }

    override fun onPause() {
        bridge.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        bridge.release()
        super.onDestroy()
    }
}
