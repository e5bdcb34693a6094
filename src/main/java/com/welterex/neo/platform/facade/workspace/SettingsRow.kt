/*
 * Describes, as immutable data, the four kinds of row a settings view can show: a labelled value,
 * a row of buttons, a loading placeholder and an inline text editor. Because the interface is
 * sealed, a `when` over SettingsRow can cover every case exhaustively.
 */
package com.welterex.neo.platform.facade.workspace

/**
 * Input's equality also compares onSubmit, a function object compared by reference, so Input rows
 * holding distinct function objects differ even when every text field matches.
 */
sealed interface SettingsRow {
    /**
     * severity and comment default to null and code to false, so a plain label and value pair
     * needs only two arguments.
     */
    data class Value(
        val label: String,
        val value: String,
        val severity: SettingsSeverity? = null,
        val comment: String? = null,
        /** When true, the value renders in a monospace font (a snippet to copy, an id). */
        val code: Boolean = false,
    ) : SettingsRow

    /** A horizontal row of buttons. [comment], when set, labels the row in the left column. */
    data class Actions(val actions: List<SettingsAction>, val comment: String? = null) : SettingsRow

    /** A label plus an indeterminate progress bar, for a value that is loading. */
    data class Progress(val label: String) : SettingsRow

    /**
     * An inline editor: a label, a text field, a button, an optional status [comment] and,
     * when non-null, a [problem] shown under the field in a warning line.
     */
    data class Input(
        val label: String,
        val submitText: String,
        val busy: Boolean,
        val problem: String?,
        val onSubmit: (String) -> Unit,
        /** A one-line status shown to the right of the button. */
        val comment: String? = null,
    ) : SettingsRow
}
