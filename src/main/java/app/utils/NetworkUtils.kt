/*
 * Reports whether the active network is connected; a missing service or network counts as not
 * connected.
 */
package app.utils

import android.content.Context
import android.net.ConnectivityManager

internal object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
