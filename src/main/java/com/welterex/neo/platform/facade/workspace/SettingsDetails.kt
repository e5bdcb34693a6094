/*
 * Bundles a form's fields with two caller-supplied functions: a check that reports field problems,
 * and a suspending apply that returns a message.
 */
package com.welterex.neo.platform.facade.workspace

/**
 * A details form.
 *
 * [fields] are the form's fields; [editable] tells whether the form may be edited.
 *
 * [problems] lists the problems of the given [SettingsValues].
 *
 * [apply] receives the [SettingsValues] the form holds and answers with a problem message, or
 * null when the values were applied.
 *
 * [named] reports whether [fields] includes a [NAME_FIELD].
 */
class SettingsDetails(
    val fields: List<SettingsField>,
    val editable: Boolean,
    val problems: (SettingsValues) -> List<SettingsFieldProblem>,
    val apply: suspend (SettingsValues) -> String?,
) {
    /**
     * Recomputed on every read by scanning fields for an id equal to NAME_FIELD, so it is false
     * when fields is empty.
     */
    val named: Boolean get() = fields.any { it.id == NAME_FIELD }

    companion object {
        /** The id of the name field. */
        const val NAME_FIELD = "name"
    }
}
