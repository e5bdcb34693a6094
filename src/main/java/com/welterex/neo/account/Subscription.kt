/*
 * Holds a status with two optional instants; expiresAt must always be passed, while periodEndsAt
 * defaults to null.
 */
package com.welterex.neo.account

import kotlin.time.Instant

data class Subscription(
    val status: SubscriptionStatus,
    val expiresAt: Instant?,
    val periodEndsAt: Instant? = null,
)
