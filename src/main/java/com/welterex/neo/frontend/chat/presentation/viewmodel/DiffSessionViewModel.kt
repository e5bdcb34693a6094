/*
 * Tracks the changes recorded in an engine journal since a checkpoint and exposes them as per-file
 * UI ranges that can be accepted or reverted. A collector re-runs the journal diff session
 * whenever the checkpoint changes, keeps only files under cwd and rebuilds the whole state. A
 * second collector reacts to workspace file changes by recomputing only that file's entry.
 * acceptAll and revertAll both end by moving the checkpoint to the journal head, which restarts
 * the session so that already-handled changes disappear.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionOffsets
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiFile
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiRange
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.domain.model.diffsession.FileComparison
import com.welterex.neo.frontend.chat.domain.model.diffsession.LineText
import com.welterex.neo.frontend.chat.domain.model.diffsession.lineDiff
import com.welterex.neo.frontend.chat.domain.model.diffsession.uniqueIndexOf
import com.welterex.neo.platform.facade.files.TextEdit
import com.welterex.neo.platform.facade.files.TextRange
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.platform.facade.files.withEdits
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.diffsession.Delta
import com.welterex.neo.plugin.engine.core.diffsession.DiffNormalizer
import com.welterex.neo.plugin.engine.core.diffsession.FileDiff
import com.welterex.neo.plugin.engine.core.diffsession.diffSession

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DiffSessionViewModel(
    private val scope: CoroutineScope,
    private val journal: EngineJournal,
    private val cwd: Path,
    private val files: WorkspaceFiles,
    private val normalizer: DiffNormalizer = DiffNormalizer.Identity,
) {
    /**
     * Journal offset the diff session starts from; writing a new value restarts the session.
     */
    private val checkpoint = MutableStateFlow(0L)
    /**
     * Latest journal diff keyed by absolute normalized path; written by the journal collector and
     * read by both refresh paths.
     */
    private var projectedFiles: Map<Path, FileDiff> = emptyMap()
    private val _mutableState = MutableStateFlow(DiffSessionUiState.Empty)
    val state: StateFlow<DiffSessionUiState> = _mutableState.asStateFlow()
    private val collectJob: Job
    private val fileChangesJob: Job

    init {
        fileChangesJob = files.changes
            .onEach { refreshFile(it) }
            .launchIn(scope)
        // transformLatest cancels the running diffSession flow when the checkpoint changes, so
        // diffs from an old offset stop arriving.
        collectJob = scope.launch {
            checkpoint
                .transformLatest { offset -> emitAll(journal.diffSession(offset, offset != INITIAL_JOURNAL_OFFSET, normalizer)) }
                .collect { diff ->
                    projectedFiles = diff.files.values
                        .associateBy { resolvePath(it.path) }
                        .filterKeys { it.startsWith(cwd) }
                    refresh()
                }
        }
    }

    /**
     * Files whose toUiFile yields null (unreadable, or no surviving ranges) are left out of the
     * new state.
     */
    private fun refresh() {
        _mutableState.value = DiffSessionUiState(
            files = projectedFiles.mapNotNull { (path, diff) -> diff.toUiFile(path)?.let { path to it } }.toMap(),
        )
    }

    /**
     * Paths absent from the current state stay absent, so a file dropped by the last full refresh
     * reappears only on the next journal diff.
     */
    private fun refreshFile(path: Path) {
        val diff = projectedFiles[path] ?: return
        val uiFile = diff.toUiFile(path)
        _mutableState.update { current ->
            when {
                !current.files.containsKey(path) -> current
                uiFile == null -> current.withoutPath(path)
                else -> current.withDiffForPath(path, uiFile)
            }
        }
    }

    /**
     * Returns null when the file cannot be read; a Modified diff whose ranges all drop out also
     * yields null.
     */
    private fun FileDiff.toUiFile(documentPath: Path): DiffSessionUiFile? {
        val currentContent = readText(documentPath) ?: return null
        return when (this) {
            is FileDiff.Modified -> deltas
                .resolveAgainst(currentContent)
                .sortedBy { it.offsets.startOffset }
                .takeIf { it.isNotEmpty() }
                ?.let { DiffSessionUiFile(documentPath, it, false) }

            is FileDiff.Created -> DiffSessionUiFile(
                documentPath,
                listOfNotNull(
                    currentContent.takeIf { it.isNotEmpty() }?.let {
                        // For content "a\nb", both offset pairs are (0, 3), and the removed text
                        // is empty.
                        DiffSessionUiRange(
                            DiffSessionOffsets(0, it.length),
                            DiffSessionOffsets(0, it.length),
                            "",
                            LineText(it).contentLineCount,
                            0,
                        )
                    },
                ),
                true,
            )
        }
    }

    // Ranges of a delta are dropped when they conflict with any range of a later delta.
    private fun List<Delta>.resolveAgainst(content: String): List<DiffSessionUiRange> {
        // Each delta is located and line-diffed on its own before conflicts are checked, so the
        // last delta's ranges are always kept.
        val candidates = map { delta -> delta.toUiRanges(content) }
        return buildList {
            candidates.forEachIndexed { index, ranges ->
                val later = candidates.drop(index + 1).flatten()
                addAll(ranges.filterNot { range -> later.any { range.conflictsWith(it) } })
            }
        }
    }

    private fun Delta.toUiRanges(content: String): List<DiffSessionUiRange> {
        // When uniqueIndexOf yields null, the delta contributes no ranges.
        val base = content.uniqueIndexOf(currentContent) ?: return emptyList()
        val original = LineText(originalContent)
        val current = LineText(currentContent)
        // Block offsets are relative to the delta's own current text and are shifted by base into
        // whole-file offsets.
        return lineDiff(originalContent, currentContent).map { block ->
            val changed = current.changedRange(block.currentStartLine, block.currentEndLine)
            val replaces = current.replacedRange(block.currentStartLine, block.currentEndLine)
            DiffSessionUiRange(
                changed.shift(base),
                replaces.shift(base),
                original.textOf(original.replacedRange(block.originalStartLine, block.originalEndLine)),
                block.addedLines,
                block.removedLines,
            )
        }
    }

    /**
     * With base 100, offsets (5, 12) become (105, 112).
     */
    private fun DiffSessionOffsets.shift(base: Int): DiffSessionOffsets =
        DiffSessionOffsets(base + startOffset, base + endOffset)

    /**
     * Only the checkpoint moves; the files are left as they are.
     */
    fun acceptAll() {
        scope.launch { checkpoint.value = journalHead() }
    }

    fun revertAll() {
        // Reverts use the state snapshot taken before the checkpoint moves; created files are
        // deleted rather than edited.
        _mutableState.value.files.values.forEach { file -> file.revert() }
        scope.launch { checkpoint.value = journalHead() }
    }

    fun comparisonOf(path: Path): FileComparison? {
        val file = _mutableState.value.diffForPath(path) ?: return null
        val content = readText(file.documentPath) ?: return null
        // The original text is rebuilt by applying the revert edits to the current content;
        // created files compare against an empty string.
        val revertedContent = when {
            file.created -> ""
            else -> content.withEdits(revertEdits(file))
        }
        return FileComparison(path, revertedContent, content)
    }

    /**
     * If the last entry has sequence 41, the head is 42; an empty journal gives 0.
     */
    private suspend fun journalHead(): Long = journal.read().lastOrNull()?.sequence?.plus(1) ?: 0L

    private fun DiffSessionUiFile.revert() {
        when {
            created -> files.delete(documentPath)
            else -> files.replaceRanges(documentPath, revertEdits(this))
        }
    }

    /**
     * Each range's revert() supplies the span to replace and the text to put back.
     */
    private fun revertEdits(file: DiffSessionUiFile): List<TextEdit> =
        file.ranges
            .map { range -> range.revert() }
            .map { revert -> TextEdit(TextRange(revert.startOffset, revert.endOffset), revert.removedText) }

    /**
     * Reads the whole file from offset 0 to its reported length; a file without stats gives null.
     */
    private fun readText(path: Path): String? {
        val stats = files.stats(path) ?: return null
        return files.readRange(path, TextRange(0, stats.length))
    }

    private fun resolvePath(path: String): Path {
        val parsed = Path.of(path)
        return when {
            parsed.isAbsolute -> parsed.normalize()
            else -> cwd.resolve(parsed).normalize()
        }
    }

    /**
     * Clears the projection and the state after cancelling the collector, so a late emission
     * cannot repopulate them.
     */
    fun dispose() {
        fileChangesJob.cancel()
        collectJob.cancel()
        projectedFiles = emptyMap()
        _mutableState.value = DiffSessionUiState.Empty
    }

    companion object {
        private const val INITIAL_JOURNAL_OFFSET = 0L
    }
}
