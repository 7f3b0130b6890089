package com.minolin.tapsdk.internal.models

import kotlinx.serialization.Serializable

/** A notification that the app has scheduled; [fireDate] in milliseconds since the epoch. */
@Serializable
data class TRNotificationItem(val identifier: String, val title: String, val fireDate: Long)
