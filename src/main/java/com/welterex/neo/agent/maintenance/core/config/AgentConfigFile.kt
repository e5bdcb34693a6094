/*
 * Keeps a JSON file of backend entries keyed by id, parsing it into AgentConfigEntry values and
 * creating it from the defaults when it is absent. Each rewrite first reads a snapshot of the
 * content, modification time and size, then writes the new text to a temporary file in the same
 * directory. It checks the snapshot again and moves the temporary file over the config atomically.
 * A concurrent change therefore aborts the write instead of being overwritten. All failures
 * surface as FailureException carrying AgentConfigFailures.Invalid.
 */
package com.welterex.neo.agent.maintenance.core.config

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.failure.AgentConfigFailures
import com.welterex.neo.failure.FailureException
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime

/**
 * Lenient parsing accepts non-strict JSON such as comments and unquoted names; pretty printing and
 * disabled HTML escaping keep the written file readable, so a character like < is written as is.
 */
internal val gson: Gson = GsonBuilder()
    .setStrictness(Strictness.LENIENT)
    .setPrettyPrinting()
    .disableHtmlEscaping()
    .create()

class AgentConfigFile(
    private val configFile: Path,
    private val defaults: List<AgentConfigEntry>,
) {
    /** Loads configured agents. A missing file is initialized from [defaults]. */
    fun load(): List<AgentConfigEntry> {
        // A missing path, or one that is not a regular file, gets the defaults written and
        // returned without being read back.
        if (!Files.isRegularFile(configFile)) {
            createDefaultConfigFile()
            return defaults
        }
        // A parse error is reported with the deepest message in its cause chain; see reason.
        return runCatching { parseSnapshot(Files.readString(configFile)) }
            .getOrElse { failure -> throw invalidConfig("$configFile: ${failure.reason}") }
    }

    // Only creates the file; existing content, even invalid content, is left unread and untouched.
    fun ensureConfigFile() {
        if (!Files.isRegularFile(configFile)) {
            createDefaultConfigFile()
        }
    }

    /** Preserves an invalid snapshot as a backup, then writes the default content atomically. */
    fun restoreInitialDefaults(): Path {
        if (!Files.isRegularFile(configFile)) {
            throw invalidConfig("$configFile does not exist")
        }
        val snapshot = readSnapshot()
        // A file that parses is never overwritten, so only a broken config can be reset.
        if (runCatching { parseSnapshot(snapshot.content) }.isSuccess) {
            throw invalidConfig("$configFile is not invalid")
        }
        val directory = configFile.toAbsolutePath().parent
        val backup = try {
            // A fresh random name in the same directory means earlier backups are never replaced;
            // if copying fails, the empty temporary file is removed before the error is wrapped.
            Files.createTempFile(directory, "backends-", ".json.backup").also { path ->
                try {
                    Files.copy(configFile, path, StandardCopyOption.REPLACE_EXISTING)
                } catch (error: Exception) {
                    Files.deleteIfExists(path)
                    throw error
                }
            }
        } catch (error: Exception) {
            throw invalidConfig("$configFile cannot be backed up: ${error.message ?: error.javaClass.simpleName}")
        }
        // Comparing the copy with the snapshot catches an edit made between reading the snapshot
        // and copying.
        val backupMatches = try {
            Files.readString(backup) == snapshot.content
        } catch (error: Exception) {
            throw invalidConfig("$backup cannot be checked: ${error.message ?: error.javaClass.simpleName}")
        }
        if (!backupMatches) {
            throw invalidConfig("$configFile changed while creating its backup")
        }
        // The backup is kept and returned even though writeSnapshot may still fail on its own
        // check.
        writeSnapshot(defaultConfigJson(), snapshot)
        return backup
    }

    /** Adds a missing entry to the backends object without rewriting other entries. */
    fun add(entry: AgentConfigEntry): Boolean {
        // With no file, the defaults are written and false is returned, so the entry is not added
        // on this call.
        if (!Files.isRegularFile(configFile)) {
            createDefaultConfigFile()
            return false
        }
        // Applies only when no parsed entry has the same id; an existing id returns false and
        // leaves the file untouched.
        return edit(
            { entries -> entries.all { it.id != entry.id } },
            { backends -> backends.add(entry.id, gson.toJsonTree(BackendJson.of(entry))) },
        )
    }

    // Validates the whole file before editing, so an invalid file throws rather than being
    // changed.
    private fun edit(
        applies: (List<AgentConfigEntry>) -> Boolean,
        change: (JsonObject) -> Unit,
    ): Boolean {
        val snapshot = readSnapshot()
        val entries = runCatching { parseSnapshot(snapshot.content) }
            .getOrElse { failure -> throw invalidConfig("$configFile: ${failure.reason}") }
        if (!applies(entries)) {
            return false
        }

        // The raw tree is edited instead of the parsed entries, so unknown fields and other
        // entries keep their values; the whole file is still reprinted by gson.
        val root = JsonParser.parseString(snapshot.content).asJsonObject
        // parseSnapshot already rejected a non-object backends value, so this only covers an
        // absent key.
        val backends = root.getAsJsonObject("backends") ?: JsonObject().also { root.add("backends", it) }
        change(backends)

        writeSnapshot(gson.toJson(root), snapshot)
        return true
    }

    private fun ensureUnchanged(snapshot: ConfigSnapshot) {
        val unchanged = try {
            // The && chain reads the content only when time and size already match; any mismatch
            // or I/O error throws.
            Files.getLastModifiedTime(configFile) == snapshot.modified
                && Files.size(configFile) == snapshot.size
                && Files.readString(configFile) == snapshot.content
        } catch (failure: Exception) {
            throw invalidConfig("$configFile cannot be checked: ${failure.message ?: failure.javaClass.simpleName}")
        }
        if (!unchanged) {
            throw invalidConfig("$configFile changed while updating backend configuration")
        }
    }

    private fun writeSnapshot(content: String, snapshot: ConfigSnapshot) {
        val directory = configFile.toAbsolutePath().parent
        // Same directory as the config so ATOMIC_MOVE stays on one file system.
        val temporary = try {
            Files.createTempFile(directory, "backends-", ".json")
        } catch (error: Exception) {
            throw invalidConfig("$configFile cannot be updated: ${error.message ?: error.javaClass.simpleName}")
        }
        try {
            Files.writeString(temporary, content)
            // Checked after the slow write and just before the move, to keep the window for a
            // concurrent edit small.
            ensureUnchanged(snapshot)
            Files.move(
                temporary,
                configFile,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: FailureException) {
            // The failure from ensureUnchanged passes through unwrapped.
            throw error
        } catch (error: Exception) {
            throw invalidConfig("$configFile cannot be updated: ${error.message ?: error.javaClass.simpleName}")
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers after a failure.
            Files.deleteIfExists(temporary)
        }
    }

    // Walks the cause chain and keeps the last non-null message; for example, an outer exception
    // wrapping one with message "Unterminated object" yields that inner message, and with no
    // message anywhere the receiver's simple class name is used.
    private val Throwable.reason: String
        get() = generateSequence(this) { it.cause }
            .mapNotNull { it.message }
            .lastOrNull()
            ?: javaClass.simpleName

    private fun parseSnapshot(text: String): List<AgentConfigEntry> {
        // Empty or whitespace-only text parses to null.
        val root = gson.fromJson(text, JsonObject::class.java)
            ?: throw IllegalArgumentException("The file is empty")
        require(!root.has("backends") || root.get("backends").isJsonObject) { "'backends' must be an object" }
        val document = gson.fromJson(root, ConfigJson::class.java)
        val backends = document.backends ?: emptyMap()
        return backends.map { (id, backend) ->
            require(id.isNotBlank()) { "Backend id must not be blank" }
            requireNotNull(backend) { "Backend '$id' is null" }
            // A missing command gets the same message as a blank one.
            val command = requireNotNull(backend.command) { "Backend '$id' has a blank 'command'" }
            require(command.isNotBlank()) { "Backend '$id' has a blank 'command'" }
            // A blank display name becomes null; null args or env become empty, and null list
            // items or env values are rejected.
            val displayName = backend.displayName?.takeIf { it.isNotBlank() }
            AgentConfigEntry(
                id,
                displayName,
                command,
                (backend.args ?: emptyList()).requireNoNulls(),
                (backend.env ?: emptyMap()).mapValues { (name, value) ->
                    requireNotNull(value) { "Backend '$id' has a null env '$name'" }
                },
            )
        }
    }

    // Used only when the file is absent, so it writes directly, without a snapshot check or
    // temporary file.
    private fun createDefaultConfigFile() {
        try {
            configFile.parent?.let { Files.createDirectories(it) }
            Files.writeString(configFile, defaultConfigJson())
        } catch (error: Exception) {
            throw invalidConfig("$configFile cannot be created: ${error.message ?: error.javaClass.simpleName}")
        }
    }

    // Serves as the expected state that ensureUnchanged compares against before a rewrite.
    private data class ConfigSnapshot(
        val content: String,
        val modified: FileTime,
        val size: Long,
    )

    private fun readSnapshot(): ConfigSnapshot = try {
        ConfigSnapshot(Files.readString(configFile), Files.getLastModifiedTime(configFile), Files.size(configFile))
    } catch (error: Exception) {
        throw invalidConfig("$configFile cannot be read: ${error.message ?: error.javaClass.simpleName}")
    }

    private fun invalidConfig(detail: String) = FailureException(AgentConfigFailures.Invalid(detail))

    // Entries keep the order of the defaults list; if two defaults share an id, the later one
    // wins.
    private fun defaultConfigJson(): String =
        gson.toJson(ConfigJson(defaults.associate { it.id to BackendJson.of(it) }))
}
