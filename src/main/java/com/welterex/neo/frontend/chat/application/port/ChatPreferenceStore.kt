package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.domain.model.ChatPlacePreference
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId

/**
 * The chat runtime's preference read/write.
 *
 * Holds the remembered backend, model and thinking level, the permission modes and the
 * preferred chat place.
 */
interface ChatPreferenceStore {
    /** The most recently conversed-with backend, or null. */
    fun lastBackend(): String?

    /** The remembered model for [backendId], or null. */
    fun lastModel(backendId: String): ModelId?

    /** The remembered thinking level for [backendId], or null. */
    fun lastThinkingLevel(backendId: String): ThinkingLevelId?

    /** Records the most recently conversed-with backend. */
    fun rememberBackend(backendId: String)

    /** Remembers the picked [model] for [backendId]. */
    fun rememberModel(backendId: String, model: ModelId)

    /** Remembers the picked thinking [level] for [backendId]. */
    fun rememberThinkingLevel(backendId: String, level: ThinkingLevelId)

    /** The default permission mode. */
    fun defaultPermissionMode(): PermissionMode

    /** Rewrites [defaultPermissionMode]. */
    fun setDefaultPermissionMode(mode: PermissionMode)

    /** The permission mode for [chat]. */
    fun permissionModeOf(chat: HistoryEntryKey): PermissionMode

    /** Remembers the current mode for [chat]. */
    fun rememberPermissionMode(chat: HistoryEntryKey, mode: PermissionMode)

    /** Removes [chat]'s permission-mode memory. */
    fun forgetPermissionMode(chat: HistoryEntryKey)

    /** The preferred chat place. */
    fun chatPlace(): ChatPlacePreference

    /** Remembers the user's preferred chat place. */
    fun setChatPlace(place: ChatPlacePreference)
}
