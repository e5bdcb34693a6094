/*
 * A non-physical virtual file system under PROTOCOL that keeps exactly one EditorTabFile per tab
 * id. Paths are id values: findFileByPath parses them and creates a file if none exists, while
 * extractPresentableUrl only reads existing files. adopt and forget let callers insert or drop
 * entries directly.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.intellij.openapi.vfs.DeprecatedVirtualFileSystem
import com.intellij.openapi.vfs.NonPhysicalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileSystem

import java.util.concurrent.ConcurrentHashMap

/**
 * Registers the [EditorTabFile]s that back each editor tab, keyed by their [EditorTabId].
 */
class EditorTabFileSystem : DeprecatedVirtualFileSystem(), NonPhysicalFileSystem {

    /** Every known tab file, by the id it represents. */
    private val files = ConcurrentHashMap<EditorTabId, EditorTabFile>()

    override fun getProtocol(): String = PROTOCOL

    /**
     * A path that fails to parse gives null; a parsable but unknown id creates and registers a new
     * file.
     */
    override fun findFileByPath(path: String): VirtualFile? = EditorTabId.parse(path)?.let(::fileOf)

    /**
     * Nothing exists on disk, so a refresh is just a lookup.
     */
    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    override fun refresh(asynchronous: Boolean) = Unit

    /**
     * For a known id whose title is "Logs" this gives "Logs"; an unknown id or an unparsable path
     * returns the path itself and creates no file.
     */
    override fun extractPresentableUrl(path: String): String =
        EditorTabId.parse(path)?.let { files[it]?.title } ?: path

    /** The file for [id], created on first use. */
    internal fun fileOf(id: EditorTabId): EditorTabFile =
        files.computeIfAbsent(id) { EditorTabFile(it, this) }

    /** The file [id] already produced, if any — never creates one. */
    internal fun find(id: EditorTabId): EditorTabFile? = files[id]

    /** Registers [file] under its own id. */
    internal fun adopt(file: EditorTabFile) {
        // Any file already stored under this id is replaced, so later fileOf and find calls return
        // the adopted one.
        files[file.id] = file
    }

    /** Forgets the file for [id]. */
    internal fun forget(id: EditorTabId) {
        // After this, fileOf for the same id creates a fresh file.
        files.remove(id)
    }

    companion object {
        const val PROTOCOL = "neo-tab"

        /**
         * The cast holds only while this class is the one registered with the VirtualFileManager
         * under PROTOCOL.
         */
        fun getInstance(): EditorTabFileSystem =
            VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as EditorTabFileSystem
    }
}
