package com.minolin.tapsdk.internal.models

import com.minolin.tapsdk.models.TRError
import kotlinx.serialization.Serializable

/** A placement as the page reports it in sdkReady; one with an error can't be shown. */
@Serializable
data class TRPlacement(val tag: String, val offer: TROffer? = null, val error: TRError? = null)

@Serializable
data class TROffer(val surveys: List<TRSurvey>? = null)

@Serializable
data class TRSurvey(val surveyIdentifier: String, val lengthInMinutes: Int, val rewardAmount: Int)
