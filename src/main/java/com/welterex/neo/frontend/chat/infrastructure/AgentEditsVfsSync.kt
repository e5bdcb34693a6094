/*
 * Reacts to an agent edit signal: ToSave only runs saveDocuments, while ToSink resolves each
 * reported path against cwd, saves, then passes every file and its parent directory, deduplicated,
 * to refreshPath. A FailureException from saving is only logged, so the refresh still happens.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.engine.core.edits.EditSignal
import java.nio.file.Path
import mu.KotlinLogging

object AgentEditsVfsSync {
    suspend fun apply(
        signal: EditSignal,
        cwd: Path,
        saveDocuments: suspend () -> Unit,
        refreshPath: (Path) -> Unit,
    ) {
        when (signal) {
            is EditSignal.ToSave -> save(saveDocuments)
            is EditSignal.ToSink -> sink(signal.files, cwd, saveDocuments, refreshPath)
        }
    }

    private suspend fun sink(
        paths: Set<String>,
        cwd: Path,
        saveDocuments: suspend () -> Unit,
        refreshPath: (Path) -> Unit,
    ) {
        // An empty set returns before saving, so nothing is flushed in that case.
        if (paths.isEmpty()) return

        // Each touched file and its parent directory, once each
        val resolved =
            paths
                .flatMap { path ->
                    val file = resolvePath(path, cwd)
                    listOfNotNull(file, file.parent)
                }.distinct()
        save(saveDocuments)
        resolved.forEach(refreshPath)
    }

    private suspend fun save(saveDocuments: suspend () -> Unit) {
        try {
            saveDocuments()
        } catch (e: FailureException) {
            logger.warn(e) { "Saving unsaved documents before syncing agent edits failed" }
        }
    }

    private fun resolvePath(
        path: String,
        cwd: Path,
    ): Path {
        val parsed = Path.of(path)
        // Relative paths are resolved under cwd, and normalize removes . and .. segments so equal
        // paths deduplicate.
        return if (parsed.isAbsolute) parsed.normalize() else cwd.resolve(parsed).normalize()
    }

    private val logger = KotlinLogging.logger {}
}
