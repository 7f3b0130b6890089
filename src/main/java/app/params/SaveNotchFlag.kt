/*
 * Saves the notch string under "has_notch" in the same "tr_orca_params" preferences file that
 * SaveCredentials writes, opened through the activity.
 */
package app.params

import android.content.Context
import app.logging.Logger
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal class SaveNotchFlag(
    private val activity: TRWebViewActivity,
    private val notch: String,
) {
    fun save() {
        try {
            activity.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                .edit()
                .putString("has_notch", notch)
                .apply()
        } catch (e: Throwable) {
            Logger.log("ParameterStorage", "failed-106", e)
        }
    }
}
