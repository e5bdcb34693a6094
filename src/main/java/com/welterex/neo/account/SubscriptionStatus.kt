/*
 * These are the five states a Subscription's status can take, including UNKNOWN.
 */
package com.welterex.neo.account

enum class SubscriptionStatus {
    ACTIVE,
    TRIAL,
    PAID,
    EXPIRED,
    UNKNOWN,
}
