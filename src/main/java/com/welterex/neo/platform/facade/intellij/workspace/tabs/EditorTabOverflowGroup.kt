/*
 * Feeds the overflow menu of a tab editor. It reads the focused file editor from the event and,
 * only if that editor is an EditorTabEditor, returns its overflow actions after one leading
 * separator.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.project.DumbAware

/**
 * 返回当前 [EditorTabEditor.overflowActions]，前面用 separator 隔开。
 */
internal class EditorTabOverflowGroup : ActionGroup(), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun getChildren(event: AnActionEvent?): Array<AnAction> {
        val editor = event?.getData(PlatformDataKeys.FILE_EDITOR) as? EditorTabEditor
            ?: return AnAction.EMPTY_ARRAY
        val actions = editor.overflowActions
        // An empty list gives no children, so no lone separator appears.
        if (actions.isEmpty()) return AnAction.EMPTY_ARRAY
        return arrayOf(Separator.getInstance(), *actions.toTypedArray())
    }
}
