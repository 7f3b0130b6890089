/*
 * Stores a user identifier and API token in memory, as ParameterStorage headers and params, and
 * also in the private "tr_orca_params" preferences file; callers construct the object and then
 * call save().
 */
package app.params

import android.content.Context
import app.logging.Logger

internal class SaveCredentials(
    private val userIdentifier: String?,
    private val apiToken: String,
    private val context: Context,
) {
    fun save() {
        try {
            // A null identifier becomes an empty string in every place it is stored.
            ParameterStorage.headers["X-User-Identifier"] = userIdentifier ?: ""
            ParameterStorage.params["user_identifier"] = userIdentifier ?: ""
            ParameterStorage.headers["X-Api-Token"] = apiToken
            ParameterStorage.params["api_token"] = apiToken
        } catch (e: Throwable) {
            Logger.log("ParameterStorage", "failed-109", e)
        }

        try {
            // Runs even when the in-memory writes failed; apply() writes to disk asynchronously,
            // so disk errors never reach this catch.
            context.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
                .edit()
                .putString("api_token", apiToken)
                .putString("user_identifier", userIdentifier ?: "")
                .apply()
        } catch (e: Throwable) {
            Logger.log("ParameterStorage", "failed-110", e)
        }
    }
}
