/*
 * Gives tab code a single call that makes the editor manager refresh a file's tab name.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.vfs.VirtualFile

internal fun FileEditorManagerEx.updateTabTitle(file: VirtualFile) {
    updateFileName(file)
}
