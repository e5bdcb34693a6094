package com.welterex.neo.platform.facade.workspace

/**
 * Severity tint for a [SettingsRow.Value].
 */
enum class SettingsSeverity { INFO, WARNING, ERROR }
