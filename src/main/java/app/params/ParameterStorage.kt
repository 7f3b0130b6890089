package app.params

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.concurrent.ConcurrentHashMap

/** What every page load sends: [params] in its query, [headers] as its headers. */
internal object ParameterStorage {
    // Written off the main thread by SaveCredentials and read on it by each load.
    val headers: MutableMap<String, String> = ConcurrentHashMap()
    val params: MutableMap<String, String> = ConcurrentHashMap()

    /** The sticky HEADSET_PLUG broadcast reaches the receiver at once; it then removes itself. */
    fun registerHeadphoneReceiver(context: Context) {
        context.registerReceiver(HeadphoneReceiver(), IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }
}
