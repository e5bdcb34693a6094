package com.welterex.neo.frontend.history.application.port

import java.nio.file.Path

import kotlinx.coroutines.flow.StateFlow

/**
 * History's source of chat directories: [directories] lists the directories that have chats,
 * [selected] is the directory the browser has selected, [select] changes it and [refresh]
 * re-reads the source.
 */
interface ChatDirectoryPort {
    /** The selected directory. */
    val selected: StateFlow<Path?>

    /** The directories that have stored chat sessions. */
    suspend fun directories(): List<Path>?

    /** Selects [path] as the directory whose chats are browsed. */
    fun select(path: Path)

    /** Re-reads the [directories] source. */
    fun refresh()
}
