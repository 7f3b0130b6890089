/*
 * The error and reward values that the page sends as JSON and the callbacks receive.
 */
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

@Serializable
data class TRError(val code: Int, val description: String)

@Serializable
data class TRReward(val transactionIdentifier: String, val currencyName: String, val rewardAmount: Int)
