package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.StateFlow

/**
 * A master-details settings page: the state of its entries and the callbacks to remove an
 * entry, build the form for adding one, get an entry's details and react to the page being
 * opened.
 */
class SettingsMasterDetailsPage(
    val id: String,
    val displayName: String,
    val state: StateFlow<SettingsEntriesState>,
    val onRemove: (entryId: String) -> Unit,
    val addForm: () -> SettingsForm?,
    val details: (entryId: String) -> SettingsDetails?,
    val onOpen: () -> Unit = {},
)
