package app.params

import app.errors.ErrorMessages
import com.minolin.tapsdk.internal.models.TRPlacement
import com.minolin.tapsdk.models.TRError

/** The placements that the page sent with sdkReady. */
internal object PlacementRepository {
    @Volatile
    var placements: List<TRPlacement> = emptyList()

    /** An unknown tag gives a placement that carries an error, so it is never shown. */
    fun getPlacement(tag: String): TRPlacement =
        placements.firstOrNull { it.tag == tag } ?: TRPlacement(tag, error = TRError(6001, ErrorMessages.message(1)))
}
