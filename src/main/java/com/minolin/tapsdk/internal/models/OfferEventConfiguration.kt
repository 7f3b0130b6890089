package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.internal.models.configuration.TRConfiguration
import kotlinx.serialization.Serializable

/** A presentation with a configuration for each orientation. */
@Serializable
data class OfferEventConfiguration(val portrait: TRConfiguration? = null, val landscape: TRConfiguration? = null)
