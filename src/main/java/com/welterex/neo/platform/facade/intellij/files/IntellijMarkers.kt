/*
 * Keeps the registered ranges per path, and for each open editor of this project the highlighters
 * it has added. Every change goes through reconcile, which removes an editor's old highlighters
 * and then adds one per in-bounds range, choosing the notch or bar renderer. Creating an editor
 * triggers reconcile as well, and releasing an editor drops its entry. The two maps are the only
 * state; highlighters mirrors what currently sits in each editor's markup model.
 */
package com.welterex.neo.platform.facade.intellij.files

import com.welterex.neo.platform.facade.files.Markers
import com.welterex.neo.platform.facade.files.TextRange
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.toNioPathOrNull
import java.nio.file.Path

/**
 * IntelliJ implementation of [Markers]: paints a colored bar in each open editor's line-marker
 * gutter over the registered ranges.
 *
 * Ranges register per normalized [Path] and are (re)applied when an editor is created;
 * [setMarkers]/[clear] reconcile already-open editors through the same path, so a late
 * [setMarkers] and an editor opened later converge to the same state.
 */
class IntellijMarkers(
    private val project: Project,
    parentDisposable: Disposable,
) : Markers {

    /**
     * Keys are normalized paths, so every lookup must normalize too. An entry never holds an empty
     * list, because setMarkers removes the key instead.
     */
    private val rangesByPath = mutableMapOf<Path, List<TextRange>>()
    /**
     * Highlighters added per editor, kept so they can be removed later. An editor has an entry
     * only after reconcile found ranges for its path, and the entry may be an empty list if every
     * range was filtered out.
     */
    private val highlighters = mutableMapOf<Editor, List<RangeHighlighter>>()

    init {
        // The listener is unregistered when parentDisposable is disposed.
        EditorFactory.getInstance().addEditorFactoryListener(
            object : EditorFactoryListener {
                override fun editorCreated(event: EditorFactoryEvent) = reconcile(event.editor)

                // Releasing drops the editor's entry, so released editors are not kept in the map.
                override fun editorReleased(event: EditorFactoryEvent) = remove(event.editor)
            },
            parentDisposable,
        )
    }

    override fun setMarkers(path: Path, ranges: List<TextRange>) {
        val normalized = path.normalize()
        // An empty list unregisters the path, so its editors end up with no highlighters.
        if (ranges.isEmpty()) rangesByPath.remove(normalized) else rangesByPath[normalized] = ranges
        // Only editors already showing this path are updated here; editors opened later pick up
        // the ranges in editorCreated.
        editorsFor(normalized).forEach(::reconcile)
    }

    override fun clear() {
        rangesByPath.clear()
        // The keys are copied first because remove mutates highlighters during the iteration.
        highlighters.keys.toList().forEach(::remove)
    }

    /** Drops any previous highlighters, then applies the registered ranges for [editor]'s path, if any. */
    private fun reconcile(editor: Editor) {
        // Editors of other projects are ignored, because the registered ranges belong to this
        // project.
        if (editor.project != project) return
        // Removing first keeps a repeated reconcile from stacking duplicate highlighters.
        remove(editor)
        val path = pathOf(editor) ?: return
        val ranges = rangesByPath[path] ?: return
        val documentLength = editor.document.textLength
        // Example: with documentLength 50, a range 40..60 is skipped, while 50..50 is kept and
        // gets the notch.
        highlighters[editor] = ranges
            // Skip ranges that reach past the end of the document.
            .filter { it.end <= documentLength }
            .map { range ->
                editor.markupModel.addRangeHighlighter(
                    range.start,
                    range.end,
                    5999,
                    null,
                    HighlighterTargetArea.EXACT_RANGE,
                ).apply {
                    // A zero-length range is a pure deletion, not a change: draw the distinct notch.
                    lineMarkerRenderer = if (range.start == range.end) DeletedLineMarkerRenderer else ChangedLineMarkerRenderer
                }
            }
    }

    /** Removes [editor]'s previously added highlighters, if any. No-op if none were ever added. */
    private fun remove(editor: Editor) {
        val existing = highlighters.remove(editor) ?: return
        editor.markupModel.let { model -> existing.forEach(model::removeHighlighter) }
    }

    /**
     * Scans every editor in the application and keeps those of this project whose file path equals
     * path, which must already be normalized.
     */
    private fun editorsFor(path: Path): List<Editor> = EditorFactory.getInstance().allEditors.filter { editor ->
        editor.project == project && pathOf(editor) == path
    }

    /**
     * Null for documents with no backing file or no NIO path; the result is normalized so it
     * matches the keys in rangesByPath.
     */
    private fun pathOf(editor: Editor): Path? = FileDocumentManager.getInstance()
        .getFile(editor.document)
        ?.toNioPathOrNull()
        ?.normalize()
}
