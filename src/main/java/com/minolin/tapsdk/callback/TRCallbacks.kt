package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward

/** Receives the errors of initialization and of placement calls. */
fun interface TRErrorCallback {
    fun onMinoLinDidError(error: TRError)
}

/** Told, on the main thread, when the SDK is ready. */
fun interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}

/** Receives, on the main thread, the rewards that the page reports. */
fun interface TRRewardCallback {
    fun onMinoLinDidReceiveRewards(rewards: List<TRReward>)
}

/** Receives, on the main thread, the QQ data that the page reports, as the page's JSON. */
fun interface TRQQDataCallback {
    fun onMinoLinDidReceiveQQData(data: String)
}

/** Told when the content of a placement is shown and when it is dismissed. */
interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)

    fun onMinoLinContentDismissed(placementTag: String)
}
