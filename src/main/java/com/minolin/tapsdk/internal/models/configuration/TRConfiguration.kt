package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.Serializable

/** What the page asks to present: a page at a frame of the screen. */
@Serializable
data class TRConfiguration(val webview: TRWebViewConfiguration? = null)

@Serializable
data class TRWebViewConfiguration(val url: String? = null, val frame: TRFrame? = null)

/** In density-independent pixels. */
@Serializable
data class TRFrame(val x: Float, val y: Float, val width: Float, val height: Float)
