/*
 * Models a list's content as either rows, which may carry a problem message, or a single message
 * shown in place of any rows.
 */
package com.welterex.neo.platform.facade.workspace

/**
 * The state of a list of entries: the [Rows], or the message that shows in their place when
 * [Unavailable].
 *
 * [Rows.problem] is non-null when the rows come with a problem to state alongside them.
 */
sealed interface SettingsEntriesState {
    data class Unavailable(val message: String) : SettingsEntriesState
    data class Rows(val rows: List<SettingsEntry>, val problem: String? = null) : SettingsEntriesState
}
