// Stand-ins for the IDE platform's local file system (files on disk, one VirtualFile per path), the manager of
// file systems by protocol, and the small VFS helpers the plug-in calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** Marks a file system whose files are not on disk. */
interface NonPhysicalFileSystem

/** A file whose tab shows a presentable path instead of its real one. */
interface VirtualFilePathWrapper {
    fun getPresentablePath(): String
    fun enforcePresentableName(): Boolean
}

class LocalFileSystem private constructor() : VirtualFileSystem() {
    private val files = ConcurrentHashMap<Path, LocalVirtualFile>()

    override fun getProtocol(): String = PROTOCOL

    fun findFileByNioFile(path: Path): VirtualFile? {
        val normalized = path.toAbsolutePath().normalize()
        if (!Files.exists(normalized)) return null
        return files.computeIfAbsent(normalized) { LocalVirtualFile(it, this) }
    }

    fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByNioFile(path)

    override fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Path.of(path))

    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    /** Forgets files that are gone from disk and reloads the documents of files changed on it. */
    override fun refresh(asynchronous: Boolean) {
        files.keys.removeIf { !Files.exists(it) }
        FileDocumentManager.getInstance().reloadChangedFiles()
    }

    companion object {
        const val PROTOCOL = "file"

        @JvmStatic
        fun getInstance(): LocalFileSystem = VirtualFileManager.getInstance().getFileSystem(PROTOCOL) as LocalFileSystem

        internal fun create() = LocalFileSystem()
    }
}

class LocalVirtualFile internal constructor(private val file: Path, private val system: LocalFileSystem) : VirtualFile() {
    override fun getName(): String = file.fileName?.toString() ?: file.toString()
    override fun getPath(): String = file.toString().replace('\\', '/')
    override fun getFileSystem(): VirtualFileSystem = system
    override fun isDirectory(): Boolean = Files.isDirectory(file)
    override fun isValid(): Boolean = Files.exists(file)
    override fun isInLocalFileSystem(): Boolean = true
    override fun toNioPath(): Path = file

    override fun delete(requestor: Any?) {
        Files.delete(file)
        system.refresh(false)
    }

    override fun equals(other: Any?) = other is LocalVirtualFile && other.file == file
    override fun hashCode() = file.hashCode()
}

class VirtualFileManager private constructor() {
    private val systems = ConcurrentHashMap<String, VirtualFileSystem>()

    init {
        systems[LocalFileSystem.PROTOCOL] = LocalFileSystem.create()
    }

    /** Registers [fileSystem] under its protocol (a `virtualFileSystem` of plugin.xml). */
    fun registerFileSystem(fileSystem: VirtualFileSystem) {
        systems[fileSystem.protocol] = fileSystem
    }

    fun getFileSystem(protocol: String): VirtualFileSystem? = systems[protocol]

    companion object {
        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance(): VirtualFileManager = instance
    }
}

object VfsUtil {
    @JvmStatic
    fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile) {
        files.map { it.fileSystem }.distinct().forEach { it.refresh(async) }
    }
}

fun VirtualFile.toNioPathOrNull(): Path? = if (isInLocalFileSystem) runCatching { toNioPath() }.getOrNull() else null
