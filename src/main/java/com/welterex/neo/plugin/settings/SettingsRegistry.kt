/*
 * Serves settings from two in-memory maps, checking the launch-time overrides before the values
 * copied from the preferences node. The companion's open takes a snapshot of the prefixed system
 * properties and opens the node, and construction copies that store into memory. Each write or
 * removal passes its guard checks and then store, which runs the change under one lock. The map
 * changes only after the store has flushed, and reads take no lock.
 */
package com.welterex.neo.plugin.settings

import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences

/**
 * The settings a user changes while the agent runs.
 *
 * Values are read from the operating system's preferences store once at construction and served
 * from an in-memory map, so reads never leave this process. A value saved during a session is kept
 * in that map as well.
 *
 * A key forced at launch through a system property whose name starts with [OVERRIDE_PREFIX]
 * outranks anything stored, so an override is a setting enforced by the environment rather than
 * the user.
 *
 * The registry degrades rather than fails: a store that is missing or unreadable leaves it serving
 * only the overrides and answering writes with [RefusalReason.STORAGE] instead of pretending to
 * remember them.
 */
class SettingsRegistry(
    overrides: Map<String, String>,
    private val storage: Preferences?,
) {

    /**
     * Copied so that later changes to the caller's map cannot alter which keys are forced.
     */
    private val overrides: Map<String, String> = overrides.toMap()
    private val writeLock = Any()
    /**
     * Must stay declared above storageAvailable, whose initializer fills this map; initializers
     * run in order, so moving it lower would load into an uninitialized field.
     */
    private val values = ConcurrentHashMap<String, String>()

    // Writes are refused when the store is missing or could not be read at construction.
    private val storageAvailable = storage != null && loadValues(storage)

    // Mirrors the store into memory, returning whether it could be read at all.
    private fun loadValues(storage: Preferences): Boolean = runCatching {
        // Any exception while listing or reading ends the loop and marks the store unavailable,
        // though entries copied before it stay readable.
        for (key in storage.keys()) {
            // A key whose value is gone by the time it is read is skipped rather than stored as
            // null.
            storage.get(key, null)?.let { values[key] = it }
        }
    }.onFailure { error -> logger.warn(error) { "Settings storage is not readable" } }.isSuccess

    /**
     * Returns the text stored under [key], letting an override forced at startup take precedence;
     * `null` when no text has been stored. Consumers choose how to read the text, parsing it into
     * whatever value they expect.
     */
    fun readText(key: String): String? = overrides[key] ?: values[key]

    /** Returns how [readText] parses as a flag (`true` or `false`); `null` when it does not parse. */
    fun readFlag(key: String): Boolean? = readText(key)?.toBooleanStrictOrNull()

    /** Returns how [readText] parses as a number; `null` when it does not parse. */
    fun readLong(key: String): Long? = readText(key)?.toLongOrNull()

    /**
     * Returns every flag with a value strict enough to parse, forced overrides shadowing stored
     * values. A key whose value is not a flag is skipped.
     */
    fun readFlags(): Map<String, Boolean> =
        (overrides.keys + values.keys)
            .filter { it.isNotBlank() }
            .mapNotNull { key -> readFlag(key)?.let { key to it } }
            .toMap()

    /**
     * Records [value] under [key] in the store, flushing before reporting success so it survives a
     * restart. Always refused under a forced override, which would win again at the next launch.
     */
    fun write(key: String, value: String): WriteOutcome = when {
        // The override check comes first, so an overridden key that is also too long reports
        // OVERRIDE_IN_FORCE; launching with -Dneo.beta=true refuses write("neo.beta", "false").
        key in overrides -> WriteOutcome.Refused(RefusalReason.OVERRIDE_IN_FORCE)
        // Preferences.put rejects such keys with an exception that store would report only as
        // STORAGE; with the 80-character limit, an 81-character key is refused here.
        key.length > Preferences.MAX_KEY_LENGTH -> WriteOutcome.Refused(RefusalReason.KEY_TOO_LONG)
        value.length > Preferences.MAX_VALUE_LENGTH -> WriteOutcome.Refused(RefusalReason.VALUE_TOO_LONG)
        else -> store { storage ->
            storage.put(key, value)
            // Flushing before the map update means a failed flush leaves memory unchanged and the
            // caller sees STORAGE.
            storage.flush()
            values[key] = value
        }
    }

    /**
     * Removes whatever is stored under [key] and flushes before dropping it from memory, whether or
     * not anything was ever put there.
     */
    fun remove(key: String): WriteOutcome = when {
        key in overrides -> WriteOutcome.Refused(RefusalReason.OVERRIDE_IN_FORCE)
        key.length > Preferences.MAX_KEY_LENGTH -> WriteOutcome.Refused(RefusalReason.KEY_TOO_LONG)
        else -> store { storage ->
            storage.remove(key)
            // Same order as in write: the map drops the key only after the removal has been
            // flushed.
            storage.flush()
            values.remove(key)
        }
    }

    /**
     * Serializes every change to the store, turning both an unavailable store and any exception
     * thrown by action into a STORAGE refusal.
     */
    private fun store(action: (Preferences) -> Unit): WriteOutcome {
        val storage = storage?.takeIf { storageAvailable }
            ?: return WriteOutcome.Refused(RefusalReason.STORAGE)
        // The lock sits inside runCatching, so a throwing action still releases it before the
        // failure is converted.
        return runCatching { synchronized(writeLock) { action(storage) } }
            .fold(
                onSuccess = { WriteOutcome.Applied },
                onFailure = { error ->
                    logger.warn(error) { "Failed to store a setting" }
                    WriteOutcome.Refused(RefusalReason.STORAGE)
                },
            )
    }

    companion object {
        /** A JVM system property naming a separate root node for the store. */
        const val ROOT_PATH_PROPERTY = "neo.settings.root"

        /** A JVM system property whose name carries this prefix forces its value for the setting of that name. */
        const val OVERRIDE_PREFIX = "neo."

        // The node path the store lives under when the root is not overridden.
        private const val DEFAULT_ROOT_PATH = "/com/welterex/neo/settings"

        /**
         * Opens the settings root node, stored where the operating system keeps user preferences,
         * under the path named by [ROOT_PATH_PROPERTY] when it is set. When the node cannot be
         * opened the registry runs without storage, serving only the overrides.
         */
        fun open(): SettingsRegistry {
            // A property that cannot be read is treated as unset, falling back to the default
            // path.
            val rootPath = runCatching { System.getProperty(ROOT_PATH_PROPERTY) }.getOrNull()
            // Preferences.node creates missing nodes along the path; any failure leaves storage
            // null.
            val storage = runCatching { Preferences.userRoot().node(rootPath ?: DEFAULT_ROOT_PATH) }
                .onFailure { logger.warn(it) { "Failed to open the settings storage" } }
                .getOrNull()
            return SettingsRegistry(snapshotOverrides(), storage)
        }

        // Captures the overriding system properties once; an empty map when they cannot be read.
        private fun snapshotOverrides(): Map<String, String> =
            runCatching {
                buildMap {
                    for (name in System.getProperties().stringPropertyNames()) {
                        // The root path property shares the prefix, so it is excluded; names keep
                        // their prefix, so -Dneo.beta=true forces the key neo.beta.
                        if (name != ROOT_PATH_PROPERTY && name.startsWith(OVERRIDE_PREFIX)) {
                            // A property removed between listing and reading returns null and is
                            // skipped.
                            System.getProperty(name)?.let { put(name, it) }
                        }
                    }
                }
            }
                .onFailure { logger.warn(it) { "Failed to snapshot the settings overrides" } }
                .getOrDefault(emptyMap())
    }
}
