/*
 * Bundles the edit port, the current inline row action with its setter, and a modal flag.
 */
package com.welterex.neo.frontend.history.presentation.component

class HistoryGroupEditState(
    val port: HistoryGroupEditPort,
    val action: InlineHistoryRowAction?,
    val onActionChange: (InlineHistoryRowAction?) -> Unit,
    val modal: Boolean,
)
