package app.minolin

import android.content.ComponentCallbacks
import android.content.res.Configuration

/** After this many milliseconds the initialization timer logs the initialization as late. */
internal const val InitializationTimeout = 30_000L

/** Lays the presented page out again for the new orientation. */
internal class AppComponentCallbacks : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        MinoLin.presenter?.layout(newConfig.orientation)
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
    }
}

/** Hands what the page presents to MinoLin. */
internal object InitialPresentationCallback : (String) -> Unit {
    override fun invoke(configurationJson: String) = MinoLin.loadConfiguration(configurationJson)
}

/** The presentation callback after a re-initialization; it presents the same way. */
internal object ReinitPresentationCallback : (String) -> Unit by InitialPresentationCallback

/** Told when the presented page has closed. */
internal object PresenterCallback : Runnable {
    override fun run() {
        MinoLin.presenter = null
    }
}
