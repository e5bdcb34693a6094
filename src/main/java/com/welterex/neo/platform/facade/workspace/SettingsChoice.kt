package com.welterex.neo.platform.facade.workspace

/** One selectable entry, named by its [id], and whether it is [chosen]. */
data class SettingsChoice(val id: String, val chosen: Boolean)
