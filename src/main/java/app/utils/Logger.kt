/*
 * Holds the SDK's log level and two error loggers: Logger always logs, while DebugLog logs only
 * when the level is DEBUG.
 */
package app.utils

import android.util.Log
import app.state.LogLevel

object LogSettings {
    var level = LogLevel.ERROR
}

internal object Logger {
    fun error(tag: String, message: String) {
        Log.e("[TR] $tag", message)
    }
}

/** Logs only at [LogLevel.DEBUG]. */
internal object DebugLog {
    fun error(tag: String, message: String, throwable: Throwable?) {
        if (LogSettings.level == LogLevel.DEBUG) {
            Log.e("[TR] $tag", message, throwable)
        }
    }
}
