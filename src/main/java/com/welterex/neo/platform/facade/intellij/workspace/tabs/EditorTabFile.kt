/*
 * A read-only in-memory file standing for one editor tab. Its path is the raw id value, so the
 * file system can map paths back to ids. Everything shown to the user comes from title.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.intellij.openapi.vfs.VirtualFilePathWrapper
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.testFramework.LightVirtualFile

/**
 * The virtual file behind an editor tab. Its path is the tab's [EditorTabId]; its presentable name and
 * path follow [title], and [enforcePresentableName] makes the label use them.
 */
internal class EditorTabFile(
    val id: EditorTabId,
    private val fileSystem: EditorTabFileSystem,
) : LightVirtualFile(id.value), VirtualFilePathWrapper {

    /** The tab's label; a blank title falls back to [UNTITLED]. */
    @Volatile
    var title: String = UNTITLED
        set(value) { field = value.ifBlank { UNTITLED } }

    init {
        // Marking the file read-only keeps the platform from treating it as editable.
        isWritable = false
    }

    /**
     * Path lookups and URLs resolve through the owning EditorTabFileSystem.
     */
    override fun getFileSystem(): VirtualFileSystem = fileSystem

    /**
     * EditorTabFileSystem.findFileByPath parses this value back into the same id.
     */
    override fun getPath(): String = id.value

    override fun getPresentableName(): String = title
    override fun getPresentablePath(): String = title
    override fun enforcePresentableName(): Boolean = true

    private companion object {
        const val UNTITLED = "…"
    }
}
