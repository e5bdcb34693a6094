/*
 * Models each user action on the chat history view as one sealed type, so a handler can match them
 * all exhaustively with when. Each subtype fixes a control name and an occurrence kind for
 * telemetry; actions with a payload are data classes, the rest singleton data objects.
 */
package com.welterex.neo.frontend.history.presentation.action

import com.welterex.neo.telemetry.OccurrenceKind
import java.nio.file.Path

/**
 * Every subtype passes OccurrenceKind.USER_ACTION, so only control tells actions apart in
 * telemetry.
 */
sealed class HistoryAction(
    val control: String,
    val kind: OccurrenceKind,
) {
    data class RenameChat(val key: String, val title: String) :
        HistoryAction("renameHistoryChat", OccurrenceKind.USER_ACTION)
    data class DeleteChat(val key: String) :
        HistoryAction("deleteHistoryChat", OccurrenceKind.USER_ACTION)
    /**
     * A group is identified by its working-directory path, the same value DeleteGroup and NewChat
     * take.
     */
    data class ToggleGroup(val cwd: Path) :
        HistoryAction("toggleHistoryGroup", OccurrenceKind.USER_ACTION)
    /**
     * The Request and Cancel objects carry no key or path, so they name no target themselves.
     */
    data object RequestRename : HistoryAction("requestRenameHistoryChat", OccurrenceKind.USER_ACTION)
    data object CancelRename : HistoryAction("cancelRenameHistoryChat", OccurrenceKind.USER_ACTION)
    data object RequestDelete : HistoryAction("requestDeleteHistoryChat", OccurrenceKind.USER_ACTION)
    data object CancelDelete : HistoryAction("cancelDeleteHistoryChat", OccurrenceKind.USER_ACTION)
    data object RequestDeleteGroup : HistoryAction("requestDeleteHistoryGroup", OccurrenceKind.USER_ACTION)
    data object CancelDeleteGroup : HistoryAction("cancelDeleteHistoryGroup", OccurrenceKind.USER_ACTION)
    data class DeleteGroup(val cwd: Path) :
        HistoryAction("deleteHistoryGroup", OccurrenceKind.USER_ACTION)
    data class OpenChat(val key: String) :
        HistoryAction("openHistoryChat", OccurrenceKind.USER_ACTION)
    data class NewChat(val cwd: Path) :
        HistoryAction("newHistoryChat", OccurrenceKind.USER_ACTION)
    data object OpenSettings : HistoryAction("openHistorySettings", OccurrenceKind.USER_ACTION)
    data object RefreshSessions : HistoryAction("refreshSessions", OccurrenceKind.USER_ACTION)
    data object OpenPopup : HistoryAction("openHistoryPopup", OccurrenceKind.USER_ACTION)
    /**
     * As a data class, two events with equal query text compare equal.
     */
    data class SearchChanged(val query: String) :
        HistoryAction("searchHistory", OccurrenceKind.USER_ACTION)
}
