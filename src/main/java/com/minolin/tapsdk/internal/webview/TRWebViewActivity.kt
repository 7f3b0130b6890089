/*
 * Shows a placement's content in a full-screen WebView and hands that view to the window that the
 * page opened with window.open. It tells the host's content callback when the content is created
 * and when it is destroyed, under the same tag. Once attached, it also saves whether the screen
 * has a display cutout.
 */
package com.minolin.tapsdk.internal.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import app.minolin.MinoLin
import app.params.SaveNotchFlag

/** Shows a placement's content: the window that the page opened with window.open. */
class TRWebViewActivity : Activity() {
    private var placementTag = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        placementTag = intent.getStringExtra("placementTag") ?: ""
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        val host = MinoLin.sdkInstance
        // The message is sent only after the transport holds this WebView, so the opened window
        // loads here; pendingMessage is then cleared so it is not used twice.
        host?.pendingMessage?.let {
            (it.obj as WebView.WebViewTransport).webView = webView
            it.sendToTarget()
        }
        host?.pendingMessage = null
        host?.contentCallback?.onMinoLinContentShown(placementTag)
    }

    // The display cutout is known only once the window is attached.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val notch = window.decorView.rootWindowInsets?.displayCutout != null
        SaveNotchFlag(this, if (notch) "1" else "0").save()
    }

    override fun onDestroy() {
        super.onDestroy()
        MinoLin.sdkInstance?.contentCallback?.onMinoLinContentDismissed(placementTag)
    }
}
