/*
 * Folds stored engine events into a ChatMetadata value one at a time, starting from no title and
 * time zero.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/**
 * Folds chat metadata: the latest title (from a runtime-published [EngineEvent.FromBackend] carrying a
 * [BackendEvent.SessionInfoUpdate]) and the minute-granular time of the most recent event. The title is
 * passed through as the backend published it.
 *
 * [ChatMetadata.updatedAtMillis] advances on EVERY folded event (it represents "now", not change
 * history), but is floored to the minute so consumers that react to it only refresh once per minute
 * instead of on every rapid state-change burst.
 */
class ChatMetadataReducer : Reducer<ChatMetadata> {

    override val initialState: ChatMetadata = ChatMetadata(title = null, updatedAtMillis = 0)

    override fun fold(state: ChatMetadata, event: StoredEngineEvent): ChatMetadata {
        // The timestamp is set before the title check, so every event moves it; for example
        // 125_000 ms floors to 120_000, and floorMod keeps negative times flooring downward, so -1
        // becomes -60_000.
        val withTimestamp = state.copy(updatedAtMillis = floorToMinute(event.timestampMillis))
        // Any event that is not a backend session-info update returns here with only the timestamp
        // changed, keeping the earlier title.
        val info = (event.event as? EngineEvent.FromBackend)?.event as? BackendEvent.SessionInfoUpdate
            ?: return withTimestamp
        // The newest update always wins; its title is not compared with the previous one.
        return withTimestamp.copy(title = info.title)
    }

    /** Floors [timestampMillis] to the start of its minute. */
    private fun floorToMinute(timestampMillis: Long): Long =
        timestampMillis - Math.floorMod(timestampMillis, MINUTE_MILLIS)

    private companion object {
        const val MINUTE_MILLIS: Long = 60_000L
    }
}
