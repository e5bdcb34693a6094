/*
 * A single yes-or-no check of whether a given FeatureId is enabled.
 */
package com.welterex.neo.account

interface FeatureAccessProvider {
    fun isFeatureEnabled(feature: FeatureId): Boolean
}
