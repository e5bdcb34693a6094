/*
 * Describes one question of an elicitation. Unless set otherwise, it allows a single pick, is
 * optional, and has no custom answer and no default values.
 */
package com.welterex.neo.plugin.engine.api.host

data class ElicitationField(
    val id: String,
    val title: String?,
    val description: String?,
    val options: List<ElicitationOption>,
    val selection: ElicitationSelection = ElicitationSelection.SINGLE,
    /** When present, a custom text answer may be given for this field. */
    val customAnswer: ElicitationCustomAnswer? = null,
    val required: Boolean = false,
    val defaultValues: List<String> = emptyList(),
)
