/*
 * Sets out the contract a settings sheet uses to drive an open form. The sheet reads the title,
 * fields and checkLabel and observes state. It reports user input through edit and choose, and
 * ends the session with either submit or close. problems and check read the current working copy,
 * so they reflect every edit made before the call.
 */
package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.StateFlow

/**
 * An open settings form: the in-memory working copy the sheet binds to.
 */
interface SettingsForm {
    val title: String

    /** Schema in render order, with conditions used to compute visibility. */
    val fields: List<SettingsField>

    /** Per-render UI slots; see [SettingsFormState]. */
    val state: StateFlow<SettingsFormState>

    /** Label of the check button; `null` when the form offers no check. */
    val checkLabel: String?

    /** User edited [fieldId]. */
    fun edit(fieldId: String, value: String)

    /** Compute validation problems from the current state. */
    fun problems(): List<SettingsFieldProblem>

    /** Run the form's check with the current field values. */
    fun check()

    /** User set whether [choiceId] is chosen. */
    fun choose(choiceId: String, chosen: Boolean)

    /** Commit the current form. */
    fun submit()

    /** The sheet was dismissed without submit. */
    fun close()
}
