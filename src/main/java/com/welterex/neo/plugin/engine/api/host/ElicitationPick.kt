/*
 * What the user chose for one field: one value, several values, or free text.
 */
package com.welterex.neo.plugin.engine.api.host

sealed interface ElicitationPick {
    data class Single(val value: String) : ElicitationPick

    data class Multiple(val values: List<String>) : ElicitationPick

    data class Custom(val text: String) : ElicitationPick
}
