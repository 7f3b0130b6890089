package app.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import app.minolin.MinoLin
import com.minolin.tapsdk.internal.models.OfferEventConfiguration
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import java.lang.ref.WeakReference

/**
 * Places the presented page over an activity, at the frame of the configuration for the current
 * orientation; the page's own bridge closes it, and [callback] hears that.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class Presenter(private val callback: Runnable) {
    var portraitConfiguration: TRConfiguration? = null
    var landscapeConfiguration: TRConfiguration? = null

    /** The top of the page in each orientation, in place of the frame's y. */
    var portraitYAdjust = 0f
    var landscapeYAdjust = 0f

    var activity: WeakReference<Activity>? = null

    private var webView: WebView? = null

    /** Shows the configurations set on this Presenter, or those of [configuration] when given. */
    fun initWithConfigurationServerString(activity: Activity, configuration: String?) {
        configuration?.let {
            val event = MinoLin.json.decodeFromString(OfferEventConfiguration.serializer(), it)
            portraitConfiguration = event.portrait
            landscapeConfiguration = event.landscape
        }
        val view = WebView(activity)
        view.settings.javaScriptEnabled = true
        view.addJavascriptInterface(this, "MinoLin")
        activity.findViewById<ViewGroup>(android.R.id.content)?.addView(view)
        webView = view
        val orientation = activity.resources.configuration.orientation
        layout(orientation)
        configurationFor(orientation)?.webview?.url?.let { view.loadUrl(it) }
    }

    /** Places the page at the frame of the given orientation's configuration. */
    fun layout(orientation: Int) {
        val view = webView ?: return
        val frame = configurationFor(orientation)?.webview?.frame ?: return
        val y = if (orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeYAdjust else portraitYAdjust
        val density = view.resources.displayMetrics.density
        view.layoutParams = FrameLayout.LayoutParams((frame.width * density).toInt(), (frame.height * density).toInt()).apply {
            leftMargin = (frame.x * density).toInt()
            topMargin = (y * density).toInt()
        }
    }

    private fun configurationFor(orientation: Int) =
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) landscapeConfiguration else portraitConfiguration

    /** Called by the presented page, off the main thread. */
    @JavascriptInterface
    fun close() {
        Handler(Looper.getMainLooper()).post {
            webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            webView = null
            callback.run()
        }
    }
}
