package com.welterex.neo.platform.facade.workspace

/** A titled group of rows. */
data class SettingsGroup(val title: String, val rows: List<SettingsRow>)
