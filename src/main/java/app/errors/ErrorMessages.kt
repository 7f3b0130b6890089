/*
 * Maps a few numeric indexes to error texts; any other index gives an empty text.
 */
package app.errors

internal object ErrorMessages {
    private val messages = mapOf(
        1 to "Placement not found",
        6 to "No internet connection",
        11 to "SDK not ready",
    )

    fun message(index: Int): String = messages[index] ?: ""
}
