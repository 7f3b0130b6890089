/*
 * Records the headset plug state as "0" or "1" under "is_headphones_connected" in
 * ParameterStorage.params when a headset-plug broadcast arrives, then unregisters itself from the
 * delivering context.
 */
package app.params

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.logging.Logger

internal class HeadphoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        try {
            if (Intent.ACTION_HEADSET_PLUG == intent.action) {
                try {
                    // A missing "state" extra reads as -1, so neither branch writes and the
                    // previous value stays; only 0 and 1 are recorded.
                    if (intent.getIntExtra("state", -1) == 0) {
                        ParameterStorage.params["is_headphones_connected"] = "0"
                    }
                    if (intent.getIntExtra("state", -1) == 1) {
                        ParameterStorage.params["is_headphones_connected"] = "1"
                    }
                } catch (e: Throwable) {
                    Logger.log("ParameterStorage", "failed-114", e)
                }
            }
        } catch (e: Throwable) {
            return
        }
        // The receiver only handles a single broadcast, then removes itself
        try {
            // Runs after a broadcast of any action, not only headset ones; with a null context
            // nothing is unregistered.
            context?.unregisterReceiver(this)
        } catch (e: Throwable) {
            return
        }
    }
}
