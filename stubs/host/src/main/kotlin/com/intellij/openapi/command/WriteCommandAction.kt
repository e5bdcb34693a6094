// Stand-in for the IDE platform's WriteCommandAction: runs a change to documents (the host has no undo stack
// and no write lock, so it runs the change on the UI thread).
package com.intellij.openapi.command

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

object WriteCommandAction {
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun runWriteCommandAction(project: Project?, commandName: String?, groupId: Any?, runnable: Runnable) =
        ApplicationManager.getApplication().invokeAndWait(runnable)
}
