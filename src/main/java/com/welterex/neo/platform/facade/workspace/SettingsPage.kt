/*
 * Builds the values a settings form starts from and picks which fields are visible for the current
 * values. Each field yields a one-entry map, and the list version folds these into one.
 */
package com.welterex.neo.platform.facade.workspace

/** The value map a form starts from: each field at its [SettingsField.Text.initial] (blank when
    unset) or a [SettingsField.Choice] at its initial option, else its first, else blank. */
fun SettingsField.initialValues(): SettingsValues = when (this) {
    is SettingsField.Text -> SettingsValues(texts = mapOf(id to (initial ?: "")))
    is SettingsField.Choice -> SettingsValues(texts = mapOf(id to (initial ?: options.firstOrNull().orEmpty())))
    // A table's initial value is its rows.
    is SettingsField.Table -> SettingsValues(tables = mapOf(id to rows))
}

/** The values a form of [fields] starts from. */
fun List<SettingsField>.initialValues(): SettingsValues = fold(SettingsValues()) { acc, field ->
    val fieldValues = field.initialValues()
    // Map plus keeps the right-hand entry, so if two fields share an id, the later field's initial
    // value wins.
    SettingsValues(texts = acc.texts + fieldValues.texts, tables = acc.tables + fieldValues.tables)
}

/** The fields to render at [values]: those with no condition or whose choice sits on a shown
    option — what makes conditional fields appear and hide as choices change. */
fun List<SettingsField>.shown(values: Map<String, String>): List<SettingsField> =
    filter {
        val condition = it.shownWhen
        // The field's visibility follows the current value of the choice named by choiceId. For
        // example, a choice "mode" set to "advanced" shows a field whose options are ["advanced"]
        // and hides it when set to "basic".
        condition == null || values[condition.choiceId] in condition.options
    }
