/*
 * Pairs a signed-out policy with a set of features, which defaults to empty.
 */
package com.welterex.neo.account

data class SignedOutAccess(
    val policy: SignedOutPolicy,
    val features: Set<FeatureId> = emptySet(),
)
