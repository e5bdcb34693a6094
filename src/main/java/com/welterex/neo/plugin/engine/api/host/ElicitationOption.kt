/*
 * One choice within a field; description defaults to null.
 */
package com.welterex.neo.plugin.engine.api.host

data class ElicitationOption(
    val value: String,
    val label: String,
    val description: String? = null,
)
