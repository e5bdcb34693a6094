package com.welterex.neo.platform.facade.workspace

/**
 * One stored item: its [id], the [title] and secondary [detail] lines shown for it, and whether it
 * is [removable].
 */
data class SettingsEntry(val id: String, val title: String, val detail: String, val removable: Boolean)
