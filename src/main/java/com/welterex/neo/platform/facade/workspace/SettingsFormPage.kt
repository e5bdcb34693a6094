package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.StateFlow

/**
 * A settings form exposed as a page: [id] and [displayName] identify it,
 * [state] carries its groups and [onOpen] is invoked when the page opens.
 */
class SettingsFormPage(
    val id: String,
    val displayName: String,
    val state: StateFlow<List<SettingsGroup>>,
    val onOpen: () -> Unit = {},
)
