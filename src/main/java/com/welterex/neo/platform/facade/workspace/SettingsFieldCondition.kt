package com.welterex.neo.platform.facade.workspace

/**
 * Simple equality-based visibility rule: the field is shown only when the
 * [choiceId] choice's current selection is one of [options].
 */
data class SettingsFieldCondition(val choiceId: String, val options: Set<String>)
