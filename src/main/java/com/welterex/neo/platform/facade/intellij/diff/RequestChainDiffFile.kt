/*
 * Wraps a list of diff requests as one virtual file that the diff editor opens in a tab. The
 * factory rejects empty lists. createViewer turns each request into a titled pair of contents
 * inside a caching chain processor. getEditorTabName later reads the active request back out of
 * that processor to name the tab. Equality rests on the request list alone, so reopening the same
 * requests maps to the same file.
 */
package com.welterex.neo.platform.facade.intellij.diff

import com.welterex.neo.platform.facade.diff.DiffSideTitles
import com.welterex.neo.platform.facade.diff.DiffViewRequest
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffVirtualFileWithTabName
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.impl.CacheDiffRequestChainProcessor
import com.intellij.diff.impl.DiffEditorViewer
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project

/**
 * Diff viewer file over a chain of requests. With one request, the title is the plain file name;
 * with several, each title gains `(index/total)`. The viewer is always [CacheDiffRequestChainProcessor]
 * so `getEditorTabName` can surface the active request's title.
 */
internal class RequestChainDiffFile private constructor(
    private val requests: List<DiffViewRequest>,
    private val sideTitles: DiffSideTitles,
) : DiffViewerVirtualFile(requests.first().path.fileName.toString()), DiffVirtualFileWithTabName {

    override fun createViewer(project: Project): DiffEditorViewer {
        val titles = titles()
        // Constructed directly so the tab can show getActiveRequest().getTitle().
        val requestList = requests.mapIndexed { index, request -> diffRequest(project, request, titles[index]) }
        return CacheDiffRequestChainProcessor(project, SimpleDiffRequestChain(requestList))
    }

    /**
     * Returns null when no open editor holds such a processor or that processor has no active
     * request.
     */
    override fun getEditorTabName(project: Project, editors: List<FileEditor>): String? {
        // The first chain processor's active request title names the tab.
        return editors.filterIsInstance<DiffEditorViewerFileEditor>()
            .map { it.editorViewer }
            .filterIsInstance<CacheDiffRequestChainProcessor>()
            .firstOrNull()?.activeRequest?.title
    }

    /**
     * Side titles play no part in equality, so files with equal requests but different side titles
     * compare equal.
     */
    override fun equals(other: Any?): Boolean = other is RequestChainDiffFile && other.requests == requests
    override fun hashCode(): Int = requests.hashCode()

    // Multiple requests carry "(index/total)"; a single document needs no suffix.
    private fun titles(): List<String> {
        val names = requests.map { it.path.fileName.toString() }
        if (names.size == 1) return names
        // For a.kt, b.kt and c.kt this gives "a.kt (1/3)", "b.kt (2/3)" and "c.kt (3/3)", and the
        // list stays index-aligned with requests for createViewer.
        return names.mapIndexed { index, name -> "$name (${index + 1}/${names.size})" }
    }

    private fun diffRequest(project: Project, request: DiffViewRequest, title: String): SimpleDiffRequest {
        // The file type is chosen from the file name alone, and both sides share it, so before and
        // after are highlighted the same way.
        val fileType = FileTypeManager.getInstance().getFileTypeByFileName(request.path.fileName.toString())
        val contents = DiffContentFactory.getInstance()
        return SimpleDiffRequest(
            title,
            contents.create(project, request.before, fileType),
            contents.create(project, request.after, fileType),
            sideTitles.before,
            sideTitles.after,
        )
    }

    companion object {
        fun of(requests: List<DiffViewRequest>, titles: DiffSideTitles): RequestChainDiffFile? {
            // The base constructor reads the first request's file name, so an empty list must be
            // stopped here, and callers get null instead. Because the constructor is private, this
            // is the only way to build the file.
            if (requests.isEmpty()) return null
            return RequestChainDiffFile(requests, titles)
        }
    }
}
