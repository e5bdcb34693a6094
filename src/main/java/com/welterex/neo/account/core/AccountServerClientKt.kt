/*
 * Maps a server SubscriptionAnswer to a Subscription. The status string is matched exactly against
 * enum names, and the optional epoch-millisecond timestamps become Instants, staying null when
 * absent.
 */
@file:JvmName("AccountServerClientKt")

package com.welterex.neo.account.core

import com.welterex.neo.account.Subscription
import com.welterex.neo.account.SubscriptionStatus
import kotlin.time.Instant

/** Server states that match no known status map to UNKNOWN. */
internal fun subscriptionOf(subscription: SubscriptionAnswer): Subscription {
    val state = SubscriptionStatus.entries.firstOrNull { it.name == subscription.status } ?: SubscriptionStatus.UNKNOWN
    return Subscription(
        state,
        subscription.expireTs?.let { Instant.fromEpochMilliseconds(it) },
        subscription.billingPeriodEndTs?.let { Instant.fromEpochMilliseconds(it) },
    )
}
