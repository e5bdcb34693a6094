/*
 * Describes the controls a settings sheet renders as a closed set of three kinds: free text, a
 * pick from fixed options, and a user-filled table. Every kind carries an id, a label, an optional
 * hint and an optional condition naming a Choice field whose selection decides whether the field
 * is shown.
 */
package com.welterex.neo.platform.facade.workspace

/**
 * Because the interface is sealed, a when over Text, Choice and Table needs no else branch, so any
 * new kind must be handled wherever fields are matched.
 */
sealed interface SettingsField {
    /** Stable identifier used to read values, compute visibility and validate. */
    val id: String

    /** Label rendered in the sheet next to the control. */
    val label: String

    /** Optional inline hint rendered below the control. */
    val comment: String?

    /** Visibility condition; `null` means always visible. */
    val shownWhen: SettingsFieldCondition?

    /** Optional initial value for the rendered control. `null` means no initial value. */
    val initial: String?

    /**
     * Free-text control for values that have no enumerable set: paths and
     * free-form strings.
     */
    data class Text(
        override val id: String,
        override val label: String,
        override val comment: String? = null,
        override val shownWhen: SettingsFieldCondition? = null,
        override val initial: String? = null,
    ) : SettingsField

    /**
     * Choice among the enumerable [options].
     */
    data class Choice(
        override val id: String,
        override val label: String,
        val options: List<String>,
        override val comment: String? = null,
        override val shownWhen: SettingsFieldCondition? = null,
        override val initial: String? = null,
    ) : SettingsField

    /**
     * A table to be filled by the user in the sheet: each row maps column
     * id to its cell value (no [initial]).
     */
    data class Table(
        override val id: String,
        override val label: String,
        val columns: List<SettingsColumn>,
        val rows: List<Map<String, String>>,
        override val comment: String? = null,
        override val shownWhen: SettingsFieldCondition? = null,
    ) : SettingsField {
        /**
         * Declared outside the constructor, so no caller can set it, and data-class equality and
         * copy ignore it.
         */
        override val initial: String? get() = null
    }
}
