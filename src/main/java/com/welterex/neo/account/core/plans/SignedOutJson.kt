/*
 * Declares a private holder that pairs an optional policy string with an optional list of feature
 * names.
 */
package com.welterex.neo.account.core.plans

internal class SignedOutJson(
    val policy: String?,
    val features: List<String>?,
)
