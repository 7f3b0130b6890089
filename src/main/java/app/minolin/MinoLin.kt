package app.minolin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Log
import app.browser.Presenter
import app.browser.WindowHost
import app.errors.ErrorMessages
import app.params.PlacementRepository
import app.params.SaveCredentials
import app.state.InitState
import app.state.LogLevel
import app.state.SdkStateHolder
import app.utils.DebugLog
import app.utils.IntervalTimer
import app.utils.LogSettings
import app.utils.Logger
import app.utils.NetworkUtils
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.WebViewTypeOpen
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.OfferEventConfiguration
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.models.TRError
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton-like utility class for interacting with MinoLin.
 */
object MinoLin {

    /** Stores the current user identifier (can be changed). */
    internal var userIdentifier = ""

    /** All initialization parameters passed to the SDK. */
    @Suppress("MemberVisibilityCanBePrivate")
    var initOptions: TapInitOptions? = null
        private set

    /** Holds the created [WindowHost] instance. */
    internal var sdkInstance: WindowHost? = null

    /** Application context of the [Context] passed to [initialize]. */
    internal var appContext: Context? = null

    internal var currentPlacement: TRPlacement? = null

    private var configuration: TRConfiguration? = null

    private var configurationJson: String = ""

    private var portraitConfiguration: TRConfiguration? = null
    private var landscapeConfiguration: TRConfiguration? = null

    private val componentCallbacks = AppComponentCallbacks()

    internal val cache: MutableMap<String, Any?> = mutableMapOf()

    internal var storeTagSent: Boolean = false

    internal val sdkState: SdkStateHolder = SdkStateHolder()

    internal val json = Json { ignoreUnknownKeys = true }

    internal var activity: WeakReference<Activity>? = null

    internal var presenter: Presenter? = null

    /** Client error callback passed to [initialize]. */
    private var errorCallback: TRErrorCallback = TRErrorCallback { }

    /** Client SDK ready callback passed to [initialize]. */
    private var sdkReadyCallback: TRSdkReadyCallback = TRSdkReadyCallback { }

    internal var initHandled: Boolean = false

    internal var placementTags: Array<String>? = null

    internal var launchIntent: Intent? = null

    private var dialogIntent: Intent? = null

    internal var appActivated: Boolean = false

    internal var webViewTypeOpen: WebViewTypeOpen = WebViewTypeOpen.NONE

    private val internalErrorCallback = TRErrorCallback { error ->
        handleInitError(error)
    }

    private val internalSdkReadyCallback = TRSdkReadyCallback {
        notifySdkReady()
    }

    /**
     * Only the first outcome of an initialization attempt is handled. initializeOnMainThread
     * clears initHandled, so each new attempt can fail or succeed once.
     */
    private fun handleInitError(error: TRError) {
        if (!initHandled) {
            initHandled = true
            sdkState.state = InitState.initialization_failed
            // Clearing the flag lets sendStoreTag send the tag again after the next
            // initialization.
            storeTagSent = false
            IntervalTimer.Default.stop("initializationTimer")

            // errors with code 6011 are not forwarded to the client
            if (error.code != 6011) {
                // Client callbacks always run on the main thread, whatever thread reported the
                // error.
                CoroutineScope(Dispatchers.Main).launch {
                    errorCallback.onMinoLinDidError(error)
                }
            }
        }
    }

    /**
     * Only stopping the timer is guarded by initHandled. The client's ready callback runs on every
     * call, including re-initialization of an SDK that is already initialized.
     */
    private fun notifySdkReady() {
        if (!initHandled) {
            initHandled = true
            IntervalTimer.Default.stop("initializationTimer")
        }
        CoroutineScope(Dispatchers.Main).launch {
            sdkReadyCallback.onMinoLinSdkReady()
        }
    }

    internal fun loadConfiguration(configurationJson: String) {
        // Both orientations are cleared first, so a configuration without them never reuses the
        // values from an earlier load.
        portraitConfiguration = null
        landscapeConfiguration = null

        // The raw string is kept because it is decoded a second time, as OfferEventConfiguration.
        MinoLin.configurationJson = configurationJson

        MinoLin.configuration = json.decodeFromString(TRConfiguration.serializer(), configurationJson)

        // Per-orientation configurations are read only when the top-level configuration has no
        // webview. Otherwise both stay null.
        val eventConfiguration = if (MinoLin.configuration?.webview != null) {
            null
        } else {
            json.decodeFromString(OfferEventConfiguration.serializer(), MinoLin.configurationJson)
        }

        eventConfiguration?.also {
            if (it.portrait != null) {
                MinoLin.portraitConfiguration = it.portrait
            }
            if (it.landscape != null) {
                MinoLin.landscapeConfiguration = it.landscape
            }
        }

        // showWebView creates views or starts an activity, so it runs on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            showWebView()
        }
    }

    /**
     * Shows the content over the current activity if it is still alive,
     * otherwise in a [TRDialogActivity].
     */
    private fun showWebView() {
        val currentActivity = activity?.get()
        // The activity is held weakly. When it has been collected or destroyed, the content opens
        // in its own activity instead.
        if (currentActivity != null && !currentActivity.isDestroyed) {
            val portrait = portraitConfiguration
            val landscape = landscapeConfiguration

            presenter = Presenter(PresenterCallback).apply {
                portraitConfiguration = portrait
                landscapeConfiguration = landscape

                portraitYAdjust = portrait?.webview?.frame?.y ?: 0f
                landscapeYAdjust = landscape?.webview?.frame?.y ?: 0f

                activity = WeakReference(currentActivity)

                initWithConfigurationServerString(currentActivity, null)
            }
        } else {
            val intent = Intent(appContext, TRDialogActivity::class.java)
            dialogIntent = intent

            portraitConfiguration?.also {
                intent.putExtra("portraitConfiguration", json.encodeToString(TRConfiguration.serializer(), it))
            }
            landscapeConfiguration?.also {
                dialogIntent?.putExtra("landscapeConfiguration", json.encodeToString(TRConfiguration.serializer(), it))
            }
            // The intent is started from the application context rather than an activity, which
            // requires a new task.
            dialogIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            appContext?.startActivity(dialogIntent)
        }
    }

    /**
     * Returns the surveys of the given placement.
     *
     * @param placementTag The placement tag.
     * @param errorListener Receives the error if the placement can't be shown.
     *
     * @return [List] of surveys, or null if there are none or the placement can't be shown.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getSurveysForPlacement(
        placementTag: String,
        errorListener: TRErrorCallback,
    ): List<*>? {
        if (!canShowForPlacement(placementTag, errorListener, "getSurveysForPlacement")) {
            return null
        }

        // report offer impression
        sdkInstance?.evaluate("onGetSurveysImpression('$placementTag')")

        val trPlacement = PlacementRepository.placements.firstOrNull {
            it.tag == placementTag
        }

        // This is null when no placement has the tag or it has no offer or surveys.
        return trPlacement?.offer?.surveys?.toList()
    }

    /**
     * Initializes the SDK with all the information required.
     *
     * @param apiToken Your api token.
     * @param userIdentifier Publisher internal user identifier.
     * @param context calling context object. Typically an Android Activity.
     * @param callback TRRewardCallback implementation.
     * @param errorCallback TRErrorCallback implementation.
     * @param sdkReadyCallback TRSdkReadyCallback implementation.
     */
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        context: Context,
        callback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // This is stored before any thread switch, so canShowForPlacement and showWebView can use
        // it while initialization is still queued.
        MinoLin.appContext = context.applicationContext

        if (Looper.myLooper() == Looper.getMainLooper()) {
            initializeOnMainThread(apiToken, userIdentifier, context.applicationContext, callback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
        } else {
            // Initialization always runs on the main thread. From other threads it is queued and
            // this call returns before it runs.
            CoroutineScope(Dispatchers.Main).launch {
                initializeOnMainThread(apiToken, userIdentifier, context, callback, errorCallback, sdkReadyCallback, qqDataCallback, initOptions)
            }
        }
    }

    private fun initializeOnMainThread(
        apiToken: String,
        userIdentifier: String,
        appContext: Context,
        callback: TRRewardCallback?,
        errorCallback: TRErrorCallback,
        sdkReadyCallback: TRSdkReadyCallback,
        qqDataCallback: TRQQDataCallback? = null,
        initOptions: TapInitOptions? = null,
    ) {
        // Clearing this lets this attempt's error or ready signal be handled once.
        initHandled = false

        MinoLin.initOptions = initOptions

        MinoLin.userIdentifier = userIdentifier

        // These are replaced on every call, even while an earlier initialization is still in
        // progress.
        MinoLin.errorCallback = errorCallback
        MinoLin.sdkReadyCallback = sdkReadyCallback

        when (sdkState.state) {
            InitState.initialization_in_progress -> {
                // Initialization already in progress.
            }
            InitState.initialized -> {
                // Already initialized: only the callbacks are replaced.
                sdkInstance?.jsInterface?.resetRewardCallback(callback)
                if (sdkInstance != null) {
                    WindowHost.updateRewardCallback(callback)
                }

                sdkInstance?.jsInterface?.resetQQDataCallback(qqDataCallback)
                if (sdkInstance != null) {
                    WindowHost.updateQQDataCallback(qqDataCallback)
                }

                // A repeat call on an initialized SDK reports ready again right away, through the
                // same path as a real ready signal.
                internalSdkReadyCallback.onMinoLinSdkReady()
                IntervalTimer.Default.stop("initializationTimer")
            }
            else -> {
                // This starts the timer under the same name that handleInitError and
                // notifySdkReady stop.
                IntervalTimer.Default.start("initializationTimer", InitializationTimeout)

                try {
                    (appContext.applicationContext as Application).registerComponentCallbacks(componentCallbacks)
                } catch (e: Throwable) {
                    // the callbacks are optional, initialization goes on without them
                }
            }
        }

        val applicationContext = appContext.applicationContext

        // Credentials are saved off the main thread on every call, whatever the current state.
        CoroutineScope(Dispatchers.IO).launch {
            SaveCredentials(userIdentifier, apiToken, applicationContext).save() // SDK initialization
        }

        val instance = sdkInstance
        // A single WindowHost is created and reused for the life of the process. Later calls only
        // swap its callbacks.
        if (instance == null) {
            sdkInstance = WindowHost(
                apiToken,
                userIdentifier,
                applicationContext,
                InitialPresentationCallback,
                callback,
                internalSdkReadyCallback,
                internalErrorCallback,
                qqDataCallback,
                MinoLin.initOptions?.userAttributes != null,
                sdkState,
            )
        } else {
            instance.presentationCallback = ReinitPresentationCallback
            instance.rewardCallback = callback
            instance.sdkReadyCallback = internalSdkReadyCallback
            // Content callbacks belong to one showContentForPlacement call, so a stale one is
            // dropped here.
            instance.contentCallback = null
            instance.errorCallback = internalErrorCallback
            instance.qqDataCallback = qqDataCallback

            instance.jsInterface?.resetCallbacks(
                callback,
                ReinitPresentationCallback,
                instance.webViewType,
                instance.trConfiguration,
                instance.initHandled,
                internalErrorCallback,
                qqDataCallback,
            )

            // A reused instance whose previous attempt failed is restarted. The retry path runs on
            // IO when a disposable exists, otherwise the load is reset directly.
            if (instance.initState.state == InitState.initialization_failed) {
                if (instance.disposable != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        instance.initRetry(0)
                    }
                } else {
                    instance.resetLoad(0)
                }
            }
        }
    }

    /**
     * Display content for a specific MinoLin placement.
     *
     * @param tag Name of the MinoLin placement to open.
     * @param contentCallback Receives the content events.
     * @param customParameters Additional parameters for the placement.
     * @param errorCallback Receives the error if the placement can't be shown.
     * @param activity Activity to show the content over.
     */
    fun showContentForPlacement(
        tag: String,
        contentCallback: TRContentCallback?,
        customParameters: HashMap<String, Any>?,
        errorCallback: TRErrorCallback,
        activity: Activity?,
    ) {
        // Checks run on the caller's thread, so a failing placement reports its error before this
        // method returns.
        if (!canShowForPlacement(tag, errorCallback, "showContentForPlacement")) {
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            sdkInstance?.showContent(activity, contentCallback, errorCallback, tag, customParameters)
        }
    }

    /**
     * Returns a boolean, indicating whether content is available for the given placement.
     *
     * @param placementTag Name of the MinoLin placement to open.
     * @param errorListener Receives the error if the content can't be shown.
     * @param label Name of the caller, for logging.
     */
    private fun canShowForPlacement(
        placementTag: String,
        errorListener: TRErrorCallback,
        label: String?,
    ): Boolean {
        val state = sdkState.state
        // Placements can be shown while initialization is in progress or complete, not before it
        // starts or after it fails.
        if (state != InitState.not_started_yet && state != InitState.initialization_failed) {
            val context = appContext
            // The network check is skipped when no context has been stored yet.
            if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
                errorListener.onMinoLinDidError(TRError(1005, ErrorMessages.message(6)))

                if (LogSettings.level == LogLevel.DEBUG) {
                    Log.e("[TR] TRLog", "canShowContentForPlacement: No internet connection", null)
                }

                return false
            }

            val placement = PlacementRepository.getPlacement(placementTag)
            val error = placement.error

            // A placement with no error is showable. Its errors go to the caller's listener
            // unchanged.
            if (error != null) {
                errorListener.onMinoLinDidError(error)

                Logger.error(
                    "canShowContentForPlacement",
                    "placement error: ${placement.error}. caller: ${label ?: "direct"}. placement: $placementTag.",
                )

                return false
            }

            // TRPlacement exists means we can show the content for the given placement
            return true
        }

        errorListener.onMinoLinDidError(
            TRError(6000, ErrorMessages.message(11) + " -> [" + sdkState.state + ']'),
        )

        Logger.error(
            "canShowContentForPlacement",
            "sdk not ready. caller: ${label ?: "direct"}. sdk-state: ${sdkState.state}. placement: $placementTag.",
        )

        return false
    }

    /**
     * Reports the scheduled notifications of the application.
     *
     * @param items The scheduled notification items.
     */
    fun reportScheduledNotifications(items: ArrayList<TRNotificationItem>) {
        try {
            val data = JSONObject()
            val jsonArray = JSONArray(json.encodeToString(ListSerializer(TRNotificationItem.serializer()), items))
            data.put("notifications", jsonArray)

            // escaped for use inside a single-quoted JavaScript string
            val payload = data.toString().replace("\\", "\\\\").replace("'", "\\'")

            sdkInstance?.evaluate("reportScheduledNotifications('$payload')")
        } catch (th: Throwable) {
            DebugLog.error("reportScheduledNotifications", "failed to report scheduled notifications", th)
        }
    }

    /**
     * Sends the store tag once per initialization.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun sendStoreTag() {
        sdkInstance.also {
            if (!storeTagSent && (it != null)) {
                it.evaluate("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
            }
        }
        // The flag is set even when there is no instance yet. In that case no tag is sent until
        // handleInitError clears the flag.
        storeTagSent = true
    }
}
