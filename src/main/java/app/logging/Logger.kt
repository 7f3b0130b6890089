/*
 * Writes an error entry, with an optional throwable, to the Android log under a "[TR] " tag.
 */
package app.logging

import android.util.Log

internal object Logger {
    fun log(tag: String, message: String, throwable: Throwable?) {
        Log.e("[TR] $tag", message, throwable)
    }
}
