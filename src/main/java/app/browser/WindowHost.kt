package app.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import app.minolin.MinoLin
import app.params.ParameterStorage
import app.params.PlacementRepository
import app.state.InitState
import app.state.SdkStateHolder
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONObject

/** The survey service's page; it is not part of this project. */
private const val PAGE_URL = "https://sdk.minolin.app/"

/** How many times a failed load is tried again, and how long apart. */
private const val RETRY_ATTEMPTS = 3
private const val RETRY_DELAY_MILLIS = 5_000L

/**
 * Keeps the hidden WebView that loads the survey service's page, and the bridge the page calls.
 * One instance lives for the whole process; MinoLin swaps its callbacks.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class WindowHost(
    private val apiToken: String,
    private val userIdentifier: String,
    private val context: Context,
    var presentationCallback: (String) -> Unit,
    var rewardCallback: TRRewardCallback?,
    var sdkReadyCallback: TRSdkReadyCallback,
    var errorCallback: TRErrorCallback,
    var qqDataCallback: TRQQDataCallback?,
    private val hasUserAttributes: Boolean,
    val initState: SdkStateHolder,
) {
    /** The page's window.open, kept by BrowserChromeClient until TRWebViewActivity gives it a WebView. */
    @JvmField
    var pendingMessage: Message? = null

    var contentCallback: TRContentCallback? = null

    var webViewType = WebViewTypeOpen.NONE

    /** The configuration that the page presented last. */
    var trConfiguration: TRConfiguration? = null

    /** Whether this load has already reported ready or an error. */
    var initHandled = false

    /** The scheduled retry of a failed load. */
    var disposable: Job? = null

    val jsInterface = Bridge()

    private var attempt = 0

    private val main = CoroutineScope(Dispatchers.Main)

    val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        settings.setSupportMultipleWindows(true)
        webChromeClient = BrowserChromeClient(this@WindowHost)
        webViewClient = object : WebViewClient() {
            // This form is called for the main frame only.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                fail(TRError(errorCode, description))
            }
        }
        addJavascriptInterface(jsInterface, "MinoLin")
    }

    init {
        ParameterStorage.registerHeadphoneReceiver(context)
        resetLoad(0)
    }

    /** Drops the scheduled retry and loads the page again, as the given attempt. */
    fun initRetry(attempt: Int) {
        disposable?.cancel()
        disposable = null
        main.launch { resetLoad(attempt) }
    }

    /** Loads the page, on the main thread, with the stored parameters and headers. */
    fun resetLoad(attempt: Int) {
        this.attempt = attempt
        initHandled = false
        initState.state = InitState.initialization_in_progress
        val query = HashMap(ParameterStorage.params)
        query["api_token"] = apiToken
        query["user_identifier"] = userIdentifier
        val userAttributes = MinoLin.initOptions?.userAttributes
        if (hasUserAttributes && userAttributes != null) {
            query["user_attributes"] = JSONObject(userAttributes).toString()
        }
        val url = Uri.parse(PAGE_URL).buildUpon()
        query.forEach { (key, value) -> url.appendQueryParameter(key, value) }
        webView.loadUrl(url.toString(), ParameterStorage.headers)
    }

    /** Runs the script in the page, on the main thread. */
    fun evaluate(script: String) {
        main.launch { webView.evaluateJavascript(script, null) }
    }

    fun showContent(
        activity: Activity?,
        contentCallback: TRContentCallback?,
        errorCallback: TRErrorCallback,
        tag: String,
        customParameters: HashMap<String, Any>?,
    ) {
        main.launch {
            this@WindowHost.contentCallback = contentCallback
            webViewType = WebViewTypeOpen.CONTENT
            MinoLin.activity = WeakReference<Activity>(activity)
            // escaped for use inside a single-quoted JavaScript string
            val parameters = JSONObject(customParameters ?: HashMap<String, Any>()).toString()
                .replace("\\", "\\\\").replace("'", "\\'")
            webView.evaluateJavascript("showContent('$tag', '$parameters')", null)
            try {
                val intent = Intent(activity ?: context, TRWebViewActivity::class.java).putExtra("placementTag", tag)
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                (activity ?: context).startActivity(intent)
            } catch (e: Throwable) {
                errorCallback.onMinoLinDidError(TRError(6002, e.toString()))
            }
        }
    }

    /** Reports the first error of a load and schedules the next attempt while attempts remain. */
    private fun fail(error: TRError) {
        if (initHandled) {
            return
        }
        initHandled = true
        // Set here too: MinoLin reports only the first failure of an initialize call, and a
        // failed retry must still leave the state failed, so that initialize restarts it.
        initState.state = InitState.initialization_failed
        errorCallback.onMinoLinDidError(error)
        if (attempt < RETRY_ATTEMPTS) {
            val next = attempt + 1
            disposable = main.launch {
                delay(RETRY_DELAY_MILLIS)
                initRetry(next)
            }
        }
    }

    /** What the page calls; it calls off the main thread, so the app's callbacks go to Main. */
    inner class Bridge {
        fun resetRewardCallback(callback: TRRewardCallback?) {
            rewardCallback = callback
        }

        fun resetQQDataCallback(callback: TRQQDataCallback?) {
            qqDataCallback = callback
        }

        fun resetCallbacks(
            rewardCallback: TRRewardCallback?,
            presentationCallback: (String) -> Unit,
            webViewType: WebViewTypeOpen,
            trConfiguration: TRConfiguration?,
            initHandled: Boolean,
            errorCallback: TRErrorCallback,
            qqDataCallback: TRQQDataCallback?,
        ) {
            this@WindowHost.rewardCallback = rewardCallback
            this@WindowHost.presentationCallback = presentationCallback
            this@WindowHost.webViewType = webViewType
            this@WindowHost.trConfiguration = trConfiguration
            this@WindowHost.initHandled = initHandled
            this@WindowHost.errorCallback = errorCallback
            this@WindowHost.qqDataCallback = qqDataCallback
        }

        @JavascriptInterface
        fun sdkReady(placementsJson: String) {
            if (initHandled) {
                return
            }
            initHandled = true
            PlacementRepository.placements = MinoLin.json.decodeFromString(ListSerializer(TRPlacement.serializer()), placementsJson)
            initState.state = InitState.initialized
            sdkReadyCallback.onMinoLinSdkReady()
        }

        @JavascriptInterface
        fun sdkError(code: Int, message: String) {
            fail(TRError(code, message))
        }

        @JavascriptInterface
        fun rewards(rewardsJson: String) {
            val rewards = MinoLin.json.decodeFromString(ListSerializer(TRReward.serializer()), rewardsJson)
            main.launch { rewardCallback?.onMinoLinDidReceiveRewards(rewards) }
        }

        @JavascriptInterface
        fun qqData(data: String) {
            main.launch { qqDataCallback?.onMinoLinDidReceiveQQData(data) }
        }

        @JavascriptInterface
        fun present(configurationJson: String) {
            trConfiguration = MinoLin.json.decodeFromString(TRConfiguration.serializer(), configurationJson)
            webViewType = WebViewTypeOpen.MESSAGE
            presentationCallback(configurationJson)
        }
    }

    companion object {
        fun updateRewardCallback(callback: TRRewardCallback?) {
            MinoLin.sdkInstance?.rewardCallback = callback
        }

        fun updateQQDataCallback(callback: TRQQDataCallback?) {
            MinoLin.sdkInstance?.qqDataCallback = callback
        }
    }
}
