/*
 * A value paired with whether it outlives this process.
 */
package com.welterex.neo.plugin.identity

data class IdentityValue(
    val value: String,
    val durability: Durability,
)
