/*
 * Pairs a validation message with the id of the field it concerns.
 */
package com.welterex.neo.platform.facade.workspace

data class SettingsFieldProblem(
    /** Field identifier matching [SettingsField.id]. */
    val fieldId: String,
    val message: String,
)
