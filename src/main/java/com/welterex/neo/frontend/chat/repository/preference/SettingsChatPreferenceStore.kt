/*
 * Keeps the user's chat choices as strings in the settings registry, with an in-memory map in
 * front of it. Every setter goes through remember, which updates the map at once and launches a
 * coroutine that calls store. Reads therefore see a new value before the registry does. Removals
 * clear the map entry and queue a removal. Both writes and removals run under one mutex. Refusals
 * with any reason other than STORAGE go to the reportRefusal callback, and nothing is retried.
 */
package com.welterex.neo.frontend.chat.repository.preference

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.domain.model.ChatPlacePreference
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.settings.RefusalReason
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.plugin.settings.WriteOutcome
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [ChatPreferenceStore] persisted through [SettingsRegistry].
 *
 * It records the chat preferences chosen by the user inside the chat UI:
 * - last backend
 * - last model for each backend
 * - last thinking level for each backend
 * - permission mode for each conversation
 * - **default** permission mode
 * - where the Chat opens
 */
class SettingsChatPreferenceStore(
    private val settings: SettingsRegistry,
    /** Scope the asynchronous writes and removals run in. */
    private val writeScope: CoroutineScope,
    /**
     * Called when the store refuses a write or removal for a reason other than
     * [RefusalReason.STORAGE]. A refused write is not retried.
     */
    private val reportRefusal: (key: String, reason: RefusalReason) -> Unit,
) : ChatPreferenceStore {

    /**
     * The value most recently accepted for each key, written through to [settings].
     *
     * Reads are served from here before the backing store is asked.
     */
    private val remembered = ConcurrentHashMap<String, String>()

    /** Keys whose queued removal has not run yet; reads treat them as absent. */
    private val forgetting: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Serializes writes and removals against the store. */
    private val writes = Mutex()

    override fun lastBackend(): String? = read(key = LAST_BACKEND_KEY)

    /**
     * The key is the prefix plus the raw backend id, so backend "x" reads "neo.chat.model.last.x".
     * Any stored string is wrapped in ModelId without further checks.
     */
    override fun lastModel(backendId: String): ModelId? =
        read(key = lastModelKey(backendId))?.let(::ModelId)

    override fun lastThinkingLevel(backendId: String): ThinkingLevelId? =
        read(key = lastThinkingLevelKey(backendId))?.let(::ThinkingLevelId)

    override fun rememberBackend(backendId: String) =
        remember(key = LAST_BACKEND_KEY, value = backendId)

    override fun rememberThinkingLevel(backendId: String, level: ThinkingLevelId) =
        remember(key = lastThinkingLevelKey(backendId), value = level.value)

    override fun rememberModel(backendId: String, model: ModelId) =
        remember(key = lastModelKey(backendId), value = model.value)

    override fun defaultPermissionMode(): PermissionMode =
        readPermissionMode(key = DEFAULT_PERMISSION_MODE_KEY)

    override fun setDefaultPermissionMode(mode: PermissionMode) =
        remember(key = DEFAULT_PERMISSION_MODE_KEY, value = mode.name)

    /**
     * A chat with no entry reads ASK, not the value of defaultPermissionMode.
     */
    override fun permissionModeOf(chat: HistoryEntryKey): PermissionMode =
        readPermissionMode(key = chatPermissionModeKey(chat))

    /**
     * A mode the chat already reads is not stored, so a brand-new chat leaves no mark until its
     * mode is changed.
     */
    override fun rememberPermissionMode(chat: HistoryEntryKey, mode: PermissionMode) {
        // The comparison uses the ASK fallback, so remembering ASK for a chat with no stored entry
        // writes nothing.
        if (permissionModeOf(chat) != mode) {
            remember(key = chatPermissionModeKey(chat), value = mode.name)
        }
    }

    override fun forgetPermissionMode(chat: HistoryEntryKey) =
        forget(key = chatPermissionModeKey(chat))

    /**
     * read runs once for each entry that is compared, and each of those calls can reach the
     * registry when the map has no value.
     */
    override fun chatPlace(): ChatPlacePreference =
        // An unknown or missing value falls back to the default placement.
        ChatPlacePreference.entries.firstOrNull { it.name == read(key = CHAT_PLACE_KEY) }
            ?: ChatPlacePreference.TOOL_WINDOW

    override fun setChatPlace(place: ChatPlacePreference) =
        remember(key = CHAT_PLACE_KEY, value = place.name)

    /**
     * An unknown or missing value falls back to [PermissionMode.ASK] rather than throwing.
     */
    private fun readPermissionMode(key: String): PermissionMode =
        PermissionMode.entries.firstOrNull { it.name == read(key) } ?: PermissionMode.ASK

    /** The most recent answer for [key] — ours over the store's, because the store may lag behind. */
    private fun read(key: String): String? = remembered[key] ?: if (key in forgetting) null else settings.readText(key)

    /** Remembers [value] at once and queues it for the store. A no-op when nothing changed. */
    private fun remember(key: String, value: String) {
        // read also consults the registry, so a value that is already stored there is neither
        // queued nor copied into the map.
        if (read(key) == value) return
        // The map is updated before the launch so that reads see the value immediately. store also
        // compares against this entry to decide whether its value is still current.
        remembered[key] = value
        writeScope.launch { store(key, value) }
    }

    /**
     * The mutex makes writes and removals run one at a time. For example, after remembering "a"
     * and then "b", the write for "a" finds "b" in the map and skips. It also skips once forget
     * has removed the key, because the map then holds null.
     */
    private suspend fun store(key: String, value: String) = writes.withLock {
        // A later value, or one the store already holds, makes this one obsolete.
        if (remembered[key] != value || settings.readText(key) == value) return@withLock

        val outcome = settings.write(key, value)
        // A refused write leaves the value in the map, so this instance keeps returning it.
        // Refusals with the STORAGE reason are dropped without a report.
        if (outcome is WriteOutcome.Refused && outcome.reason != RefusalReason.STORAGE) {
            reportRefusal(key, outcome.reason)
        }
    }

    /**
     * Unlike remember, this has no no-op check: a removal is queued even when neither the map nor
     * the registry holds the key.
     */
    private fun forget(key: String) {
        forgetting.add(key)
        remembered.remove(key)
        writeScope.launch {
            writes.withLock {
                try {
                    // A value remembered after this removal was queued replaces it.
                    if (remembered.containsKey(key)) return@withLock
                    val outcome = settings.remove(key)
                    if (outcome is WriteOutcome.Refused && outcome.reason != RefusalReason.STORAGE) {
                        reportRefusal(key, outcome.reason)
                    }
                } finally {
                    forgetting.remove(key)
                }
            }
        }
    }

    companion object {
        /** Key of the last chosen backend. */
        const val LAST_BACKEND_KEY = "neo.chat.backend.last"

        /** Key of the default permission mode. */
        const val DEFAULT_PERMISSION_MODE_KEY = "neo.chat.permission.default"

        /** Key of where the Chat opens; see [ChatPlacePreference]. */
        const val CHAT_PLACE_KEY = "neo.chat.place"

        /**
         * Each prefix ends with a dot and is joined to the backend id. A chat key also appends the
         * session id, so backend "b" with session "s" gives "neo.chat.permission.chat.b.s".
         */
        private const val LAST_MODEL_KEY_PREFIX = "neo.chat.model.last."
        private const val LAST_THINKING_LEVEL_KEY_PREFIX = "neo.chat.thinking.last."
        private const val CHAT_PERMISSION_MODE_KEY_PREFIX = "neo.chat.permission.chat."

        /**
         * Logs that the preference registered under [key] was refused by the store.
         */
        fun logRefusal(key: String, reason: RefusalReason) {
            // Matches the reportRefusal parameter's type, so it can be passed as that callback.
            logger.warn { "Chat preference $key is not stored: $reason" }
        }

        /** Key of the permission mode of one chat: its backend id and session id. */
        fun chatPermissionModeKey(chat: HistoryEntryKey): String =
            "$CHAT_PERMISSION_MODE_KEY_PREFIX${chat.backendId}.${chat.sessionId.value}"

        private fun lastModelKey(backendId: String): String =
            "$LAST_MODEL_KEY_PREFIX$backendId"

        private fun lastThinkingLevelKey(backendId: String): String =
            "$LAST_THINKING_LEVEL_KEY_PREFIX$backendId"
    }
}
