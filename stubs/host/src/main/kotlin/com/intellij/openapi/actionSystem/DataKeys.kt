// Stand-in for the IDE platform's common data keys that actions read from the place they run in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object CommonDataKeys {
    @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
    @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
    @JvmField val CARET: DataKey<Caret> = DataKey.create("caret")
    @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

object PlatformDataKeys {
    @JvmField val FILE_EDITOR: DataKey<FileEditor> = DataKey.create("fileEditor")
    /**
     * These provider keys are typed Any in this stub. The platform types them with its delete,
     * copy, cut and paste provider interfaces.
     */
    @JvmField val DELETE_ELEMENT_PROVIDER: DataKey<Any> = DataKey.create("deleteElementProvider")
    @JvmField val COPY_PROVIDER: DataKey<Any> = DataKey.create("copyProvider")
    @JvmField val CUT_PROVIDER: DataKey<Any> = DataKey.create("cutProvider")
    @JvmField val PASTE_PROVIDER: DataKey<Any> = DataKey.create("pasteProvider")
}
