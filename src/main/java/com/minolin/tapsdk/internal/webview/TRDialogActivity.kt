/*
 * Hosts a Presenter in its own activity. It decodes a portrait and a landscape configuration from
 * its intent's JSON extras and uses each frame's y as that orientation's top. It then shows them
 * over this activity, and the page's close call finishes it.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.os.Bundle
import app.browser.Presenter
import app.minolin.MinoLin
import com.minolin.tapsdk.internal.models.configuration.TRConfiguration

/** Shows a presented configuration when no activity of the app is alive; it closes with the page. */
class TRDialogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Presenter { finish() }.apply {
            portraitConfiguration = configuration("portraitConfiguration")
            landscapeConfiguration = configuration("landscapeConfiguration")
            // A configuration or frame that is missing leaves that orientation's top at 0.
            portraitYAdjust = portraitConfiguration?.webview?.frame?.y ?: 0f
            landscapeYAdjust = landscapeConfiguration?.webview?.frame?.y ?: 0f
            initWithConfigurationServerString(this@TRDialogActivity, null)
        }
    }

    private fun configuration(name: String) =
        intent.getStringExtra(name)?.let { MinoLin.json.decodeFromString(TRConfiguration.serializer(), it) }
}
