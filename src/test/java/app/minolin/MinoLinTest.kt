/*
 * Robolectric tests that drive MinoLin through its public calls and play the survey page by
 * calling WindowHost's bridge directly, as the page would. Each test initializes through a helper
 * that drains the main looper, then sends what the page would send: sdkReady, sdkError, rewards,
 * qqData or present. It then checks MinoLin's shared state, the hidden WebView's last loaded URL
 * and evaluated script, started activities and the presented views. MinoLin and
 * PlacementRepository are process-wide objects, so reset clears them after every test and the next
 * one starts uninitialized.
 */
package app.minolin

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import app.browser.Presenter
import app.browser.WindowHost
import app.params.HeadphoneReceiver
import app.params.PlacementRepository
import app.state.InitState
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.internal.models.TRNotificationItem
import com.minolin.tapsdk.internal.models.TRSurvey
import com.minolin.tapsdk.internal.webview.TRDialogActivity
import com.minolin.tapsdk.internal.webview.TRWebViewActivity
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Two placements: "home" with one survey, and "broken", which carries its own 6003 error that the
 * tests expect to be reported for that tag.
 */
private const val PLACEMENTS = """[{"tag":"home","offer":{"surveys":[{"surveyIdentifier":"s1","lengthInMinutes":5,"rewardAmount":20}]}},
    {"tag":"broken","error":{"code":6003,"description":"no offer"}}]"""

/**
 * The tests expect the presented page to take a top margin of 10 from the portrait y and 20 from
 * the landscape y.
 */
private const val CONFIGURATION = """{"portrait":{"webview":{"url":"https://page.test/p","frame":{"x":0,"y":10,"width":100,"height":50}}},
    "landscape":{"webview":{"url":"https://page.test/l","frame":{"x":0,"y":20,"width":200,"height":50}}}}"""

/** The tests play the survey service's page by calling the bridge, as the page would. */
@RunWith(RobolectricTestRunner::class)
class MinoLinTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * errors collects every TRError passed to the error callbacks; readies counts ready calls, so
     * a repeated or missing ready shows up.
     */
    private val errors = mutableListOf<TRError>()
    private var readies = 0

    @After
    fun reset() {
        // Without this, the next test's initialize would find this test's host and reuse it, as
        // the re-initialization test shows.
        MinoLin.sdkInstance = null
        MinoLin.sdkState.state = InitState.not_started_yet
        MinoLin.storeTagSent = false
        MinoLin.activity = null
        MinoLin.presenter = null
        PlacementRepository.placements = emptyList()
    }

    /** Runs the main looper until [done], giving the work on Dispatchers.IO time to post to it. */
    private fun settle(done: () -> Boolean = { true }) {
        // Up to 300 rounds of idling plus a 10 ms sleep, about three seconds in all, before the
        // test fails.
        repeat(300) {
            // Idling runs the tasks posted to the main looper, including coroutines on
            // Dispatchers.Main and Handler posts such as Presenter.close.
            shadowOf(Looper.getMainLooper()).idle()
            // The default condition is already true, so a bare settle idles once and returns.
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun initialize(
        reward: TRRewardCallback? = null,
        qqData: TRQQDataCallback? = null,
        ready: TRSdkReadyCallback = TRSdkReadyCallback { readies++ },
    ): WindowHost {
        // The error callback appends to errors; the ready callback counts readies unless a test
        // passes its own.
        MinoLin.initialize("token", "user", app, reward, { errors += it }, ready, qqData)
        settle()
        return MinoLin.sdkInstance!!
    }

    /**
     * Gives a host whose load has reported ready with both test placements.
     */
    private fun ready() = initialize().also { it.jsInterface.sdkReady(PLACEMENTS) }

    /**
     * The script that the hidden WebView last evaluated, as Robolectric's shadow records it.
     */
    private fun lastScript(host: WindowHost) = shadowOf(host.webView).lastEvaluatedJavascript

    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun initializeLoadsThePageAndReachesReady() {
        // The sticky broadcast is already there when WindowHost registers its receiver, so the
        // receiver gets state 1 at once.
        app.sendStickyBroadcast(Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1))
        val host = initialize()

        // Until the page answers, the load keeps the state in progress.
        assertEquals(InitState.initialization_in_progress, MinoLin.sdkState.state)
        val url = Uri.parse(shadowOf(host.webView).lastLoadedUrl)
        assertEquals(listOf("token", "user", "1"), listOf("api_token", "user_identifier", "is_headphones_connected").map(url::getQueryParameter))
        // The headphone receiver has unregistered itself after handling the sticky broadcast.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is HeadphoneReceiver })
        val prefs = app.getSharedPreferences("tr_orca_params", 0)
        // The credentials reach the preferences off the main thread, so this waits until the token
        // appears.
        settle { prefs.getString("api_token", null) == "token" }
        assertEquals("user", prefs.getString("user_identifier", null))
        assertEquals("token", shadowOf(host.webView).lastAdditionalHttpHeaders["X-Api-Token"])

        // Plays the page: sdkReady stores the placements, moves the state to initialized and calls
        // ready once.
        host.jsInterface.sdkReady(PLACEMENTS)
        settle()
        assertEquals(InitState.initialized, MinoLin.sdkState.state)
        assertEquals(listOf("home", "broken"), PlacementRepository.placements.map { it.tag })
        assertEquals(1, readies)
    }

    @Test
    fun initializeWhenReadySwapsCallbacksAndReportsReadyAgain() {
        // A second initialize on a ready SDK keeps the same host, installs the new reward callback
        // and the re-init presentation callback, and reports ready again, so readies reaches 2.
        val host = ready()
        val reward = TRRewardCallback { }
        initialize(reward)

        assertSame(host, MinoLin.sdkInstance)
        assertSame(reward, host.rewardCallback)
        assertSame(ReinitPresentationCallback, host.presentationCallback)
        assertEquals(2, readies)
    }

    @Test
    fun failedLoadIsRestartedByInitialize() {
        val host = initialize()
        @Suppress("DEPRECATION")
        host.webView.webViewClient.onReceivedError(host.webView, -2, "offline", "https://sdk.minolin.app/")
        settle()
        assertEquals(InitState.initialization_failed, MinoLin.sdkState.state)
        assertEquals(listOf(TRError(-2, "offline")), errors)
        // A retry is pending because attempt 0 is below the three allowed retries.
        assertNotNull(host.disposable)

        // Initializing again after a failure restarts the load at once, and the pending retry is
        // gone.
        initialize()
        // The restart runs on Main, so this waits for the state to return to in progress.
        settle { MinoLin.sdkState.state == InitState.initialization_in_progress }
        assertNull(host.disposable)
        host.jsInterface.sdkReady(PLACEMENTS)
        settle()
        assertEquals(InitState.initialized, MinoLin.sdkState.state)
        // Ready is counted once, because the first load never became ready.
        assertEquals(1, readies)
    }

    @Test
    fun onlyTheFirstOutcomeOfALoadCountsAndError6011IsNotForwarded() {
        val host = initialize()
        // The first outcome sets initHandled and marks the state failed; the test expects no error
        // callback, so 6011 never reaches the app's error callback.
        host.jsInterface.sdkError(6011, "hidden")
        // Both of these are ignored because the load already has its outcome.
        host.jsInterface.sdkReady(PLACEMENTS)
        host.jsInterface.sdkError(1, "late")
        settle()

        assertEquals(InitState.initialization_failed, MinoLin.sdkState.state)
        assertEquals(emptyList<TRError>(), errors)
        assertEquals(0, readies)
    }

    @Test
    fun showContentOpensThePageWindowAndReportsShownAndDismissed() {
        val host = ready()
        val events = mutableListOf<String>()
        val callback = object : TRContentCallback {
            override fun onMinoLinContentShown(placementTag: String) {
                events += "shown $placementTag"
            }

            override fun onMinoLinContentDismissed(placementTag: String) {
                events += "dismissed $placementTag"
            }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Passing an activity makes it MinoLin.activity and the one that starts TRWebViewActivity.
        MinoLin.showContentForPlacement("home", callback, hashMapOf("level" to 3), { errors += it }, activity)
        // The script and the activity start run in the same Main coroutine, script first, so a
        // started intent means the script ran too.
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        // The custom parameters are written as JSON inside a single-quoted JavaScript string.
        assertEquals("showContent('home', '{\"level\":3}')", lastScript(host))
        assertSame(activity, MinoLin.activity?.get())

        val transport = host.webView.WebViewTransport()
        // Plays the page calling window.open: the chrome client keeps the message as
        // pendingMessage until the content activity supplies a WebView.
        host.webView.webChromeClient!!.onCreateWindow(host.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        // Creating the content activity from the started intent puts its WebView into the
        // transport and clears pendingMessage.
        val content = Robolectric.buildActivity(TRWebViewActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        assertSame(content(content.get()).getChildAt(0), transport.webView)
        assertNull(host.pendingMessage)
        // No cutout is reported here, so the saved notch flag is 0.
        assertEquals("0", app.getSharedPreferences("tr_orca_params", 0).getString("has_notch", null))
        // Destroying the activity reports the dismissal under the same tag.
        content.destroy()
        assertEquals(listOf("shown home", "dismissed home"), events)
    }

    @Test
    fun placementRefusalsReachTheErrorCallbackBeforeReturning() {
        // Called before initialization, this is refused with 6000.
        MinoLin.showContentForPlacement("home", null, null, { errors += it }, null)
        ready()
        // An unknown tag gets PlacementRepository's 6001 error, and "broken" gets its own 6003.
        MinoLin.showContentForPlacement("unknown", null, null, { errors += it }, null)
        MinoLin.showContentForPlacement("broken", null, null, { errors += it }, null)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Clearing the active network makes NetworkUtils report no connection, which gives 1005.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        MinoLin.showContentForPlacement("home", null, null, { errors += it }, null)

        // Each refusal is already in errors without any settle, so each is reported before the
        // call returns.
        assertEquals(listOf(6000, 6001, 6003, 1005), errors.map { it.code })
    }

    @Test
    fun getSurveysReturnsThePlacementSurveysAndReportsTheImpression() {
        val host = ready()
        // Surveys come back directly, and the page hears of the impression through a script, so
        // settle runs it.
        val surveys = MinoLin.getSurveysForPlacement("home") { errors += it }
        settle()

        assertEquals(listOf(TRSurvey("s1", 5, 20)), surveys)
        assertEquals("onGetSurveysImpression('home')", lastScript(host))
        // A placement with an error gives null and reports its code.
        assertNull(MinoLin.getSurveysForPlacement("broken") { errors += it })
        assertEquals(listOf(6003), errors.map { it.code })
    }

    @Test
    fun scheduledNotificationsReachThePage() {
        val host = ready()
        MinoLin.reportScheduledNotifications(arrayListOf(TRNotificationItem("n1", "It's time", 1000)))
        settle()

        // The apostrophe in the title is escaped because the JSON sits in a single-quoted
        // JavaScript string.
        assertEquals(
            """reportScheduledNotifications('{"notifications":[{"identifier":"n1","title":"It\'s time","fireDate":1000}]}')""",
            lastScript(host),
        )
    }

    @Test
    fun storeTagIsSentOncePerInitialization() {
        val host = initialize()
        MinoLin.sendStoreTag()
        settle()
        // The first call in this initialization sends the tag.
        val tag = lastScript(host)
        assertTrue(tag.startsWith("storeTag('"))

        // A marker script: if the second call sent the tag again, the marker would no longer be
        // the last script.
        host.evaluate("other()")
        MinoLin.sendStoreTag()
        settle()
        assertEquals("other()", lastScript(host))

        host.jsInterface.sdkError(1, "failed")
        MinoLin.sendStoreTag()
        settle()
        // After the load fails, the same tag is sent again.
        assertEquals(tag, lastScript(host))
    }

    @Test
    fun rewardsAndQQDataReachTheCallbacksOfTheLatestInitialize() {
        val first = mutableListOf<Any>()
        val second = mutableListOf<Any>()
        val host = initialize({ first.add(it) }, { first.add(it) })
        host.jsInterface.sdkReady(PLACEMENTS)
        // In each round, the page's rewards and QQ data go to the callbacks of the latest
        // initialize, and then a new initialize swaps them.
        repeat(2) {
            host.jsInterface.rewards("""[{"transactionIdentifier":"t1","currencyName":"coins","rewardAmount":5}]""")
            host.jsInterface.qqData("""{"q":1}""")
            settle()
            initialize({ second.add(it) }, { second.add(it) })
        }

        // Rewards arrive as the decoded list and QQ data as the raw JSON string.
        assertEquals(listOf(listOf(TRReward("t1", "coins", 5)), """{"q":1}"""), first)
        assertEquals(first, second)
    }

    @Test
    fun presentPlacesThePageOverTheActivityFollowsRotationAndCloses() {
        val host = ready()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The activity given here is where the presented page is then expected, in its content
        // view.
        MinoLin.showContentForPlacement("home", null, null, { errors += it }, activity)
        host.jsInterface.present(CONFIGURATION)
        // The Presenter is created asynchronously, so this waits until one exists.
        settle { MinoLin.presenter != null }

        val view = content(activity).getChildAt(0) as WebView
        // The test starts in portrait, so the portrait URL and top are used.
        assertEquals("https://page.test/p", shadowOf(view).lastLoadedUrl)
        assertEquals(10, (view.layoutParams as FrameLayout.LayoutParams).topMargin)
        RuntimeEnvironment.setQualifiers("+land")
        // The configuration change lays the page out again, now with the landscape top of 20.
        app.onConfigurationChanged(app.resources.configuration)
        assertEquals(20, (view.layoutParams as FrameLayout.LayoutParams).topMargin)

        (shadowOf(view).getJavascriptInterface("MinoLin") as Presenter).close()
        // close removes the view and runs the callback on the main looper, so settle must run
        // before the checks.
        settle()
        assertNull(MinoLin.presenter)
        assertNull(view.parent)
    }

    @Test
    fun presentWithoutALiveActivityOpensTheDialogActivity() {
        // With no activity recorded, presenting starts TRDialogActivity from the application.
        val host = ready()
        host.jsInterface.present(CONFIGURATION)
        settle()

        // Builds the dialog activity from the intent that the application started.
        val dialog = Robolectric.buildActivity(TRDialogActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val view = content(dialog).getChildAt(0) as WebView
        assertEquals("https://page.test/p", shadowOf(view).lastLoadedUrl)
        (shadowOf(view).getJavascriptInterface("MinoLin") as Presenter).close()
        settle()
        // The dialog's Presenter was built with finish() as its callback, so close finishes the
        // activity.
        assertTrue(dialog.isFinishing)
    }
}
