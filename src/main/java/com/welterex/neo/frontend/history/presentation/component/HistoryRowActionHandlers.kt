package com.welterex.neo.frontend.history.presentation.component

/**
 * The action callbacks one delete/rename dialog cluster needs, bundled so the dialogs take a
 * single parameter instead of re-listing them.
 *
 * @property onRequestDelete Asks the owning row to present the delete dialog.
 * @property onRequestRename Asks the owning row to present the rename dialog.
 * @property onConfirmDelete Confirms deletion for the row's session.
 * @property onConfirmRename Confirms the rename for the row's session.
 * @property onDismiss Dismisses whichever dialog is currently open.
 */
internal class HistoryRowActionHandlers(
    val onRequestDelete: () -> Unit,
    val onRequestRename: () -> Unit,
    val onConfirmDelete: () -> Unit,
    val onConfirmRename: () -> Unit,
    val onDismiss: () -> Unit,
)
