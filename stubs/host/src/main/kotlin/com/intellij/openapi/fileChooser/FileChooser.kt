// Stand-in for the IDE platform's file choosers: Swing's JFileChooser for opening and saving.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileChooserDescriptor(
    val chooseFiles: Boolean,
    val chooseFolders: Boolean,
    val chooseJars: Boolean,
    val chooseJarsAsFiles: Boolean,
    val chooseJarContents: Boolean,
    val chooseMultiple: Boolean,
) {
    var title: String? = null
        private set
    var description: String? = null
        private set
    var extension: String? = null
        private set

    fun withTitle(title: String) = apply { this.title = title }
    fun withDescription(description: String) = apply { this.description = description }
    fun withExtensionFilter(extension: String) = apply { this.extension = extension }
}

object FileChooser {
    /**
     * toSelect is ignored and the descriptor's description is never shown, while the platform's
     * chooser preselects toSelect and shows the description.
     */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
        val chooser = JFileChooser(project?.basePath)
        chooser.dialogTitle = descriptor.title
        chooser.fileSelectionMode = when {
            descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
            descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
            else -> JFileChooser.FILES_ONLY
        }
        descriptor.extension?.let { chooser.fileFilter = FileNameExtensionFilter(it, it) }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
        return LocalFileSystem.getInstance().findFileByNioFile(chooser.selectedFile.toPath())
    }
}

class FileSaverDescriptor(val title: String, val description: String, vararg val extensions: String)

class VirtualFileWrapper(val file: File)

class FileSaverDialog internal constructor(private val descriptor: FileSaverDescriptor, private val project: Project?) {
    /** Asks where to save; the chosen file gets the descriptor's first extension when it has none. Null on cancel. */
    fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper? {
        val chooser = JFileChooser(baseDir?.path ?: project?.basePath)
        chooser.dialogTitle = descriptor.title
        filename?.let { chooser.selectedFile = File(chooser.currentDirectory, it) }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return null
        val chosen = chooser.selectedFile
        val extension = descriptor.extensions.firstOrNull()
        return VirtualFileWrapper(if (extension == null || chosen.name.contains('.')) chosen else File(chosen.path + "." + extension))
    }
}

class FileChooserFactory private constructor() {
    fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?): FileSaverDialog = FileSaverDialog(descriptor, project)

    companion object {
        private val instance = FileChooserFactory()

        @JvmStatic
        fun getInstance(): FileChooserFactory = instance
    }
}
