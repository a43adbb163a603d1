package com.example.ui

import android.webkit.WebView
import android.webkit.WebViewClient

/** Keeps every navigation inside the WebView instead of handing it to a browser. */
class PodcastsWebViewClient : WebViewClient() {
    /**
     * Returning false lets the WebView load every URL itself, redirects included.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false
}
