/*
 * Keeps agent config entries in a file and counts each effective change in a revision flow. Every
 * edit goes through change, which saves pending documents and then, under the disk lock, edits the
 * file and bumps the counter if the edit reported a change or the file had been missing. Reads
 * share that disk lock.
 */
package com.welterex.neo.agent.maintenance.core.config

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.agent.maintenance.config.AgentConfigRepository
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Config file repository that saves pending edits before each change and counts changes in [revision]. */
class SharedAgentConfigRepository(
    override val configFile: Path,
    defaults: List<AgentConfigEntry>,
    private val saveDocuments: suspend () -> Unit
) : AgentConfigRepository {
    private val file = AgentConfigFile(configFile, defaults)
    /**
     * Serializes whole changes, including the save that runs before each edit.
     */
    private val transaction = Mutex()
    /**
     * Monitor shared by load and change so a read never overlaps a file edit.
     */
    private val disk = Any()
    private val changes = MutableStateFlow(0L)
    override val revision: StateFlow<Long> = changes.asStateFlow()

    fun load(): List<AgentConfigEntry> = synchronized(disk) { file.load() }

    override suspend fun syncEdits() = saveDocuments()

    override suspend fun add(entry: AgentConfigEntry) {
        change { file.add(entry) }
    }

    override suspend fun restoreInitialDefaults() {
        // Always counted as a change.
        change {
            file.restoreInitialDefaults()
            true
        }
    }

    override suspend fun ensureConfigFile(): Path {
        // Creating an absent file is counted as a change.
        change { file.ensureConfigFile(); false }
        return configFile
    }

    private suspend fun change(edit: () -> Boolean) = transaction.withLock {
        // Save pending edits before touching the file.
        saveDocuments()
        // NonCancellable means cancelling the caller does not stop a started edit or its revision
        // bump.
        withContext(NonCancellable + Dispatchers.IO) {
            val changed = synchronized(disk) {
                // Checked before edit runs, so a file that the edit itself creates still counts: a
                // missing file plus add returning false moves revision from 0 to 1.
                val absent = !Files.isRegularFile(configFile)
                edit() || absent
            }
            if (changed) changes.update { it + 1 }
        }
    }

    companion object {
        /** Default config file in the user's home directory. */
        fun defaultFile(): Path =
            Path.of(System.getProperty("user.home"), ".neo", "backends.json")
    }
}
