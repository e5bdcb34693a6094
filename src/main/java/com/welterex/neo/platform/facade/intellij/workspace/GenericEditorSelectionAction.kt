/*
 * Runs one editor-selection contribution on the editor's selection, or on the caret's line when
 * nothing is selected. Each update and each perform looks up the contribution again from the
 * project's WorkspaceBootstrap, using the id under which the platform registered this instance.
 * Several ids can therefore share this one class, and an id with no contribution stays hidden.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction

/**
 * A pre-registered, runtime-bound editor-selection action: the id this instance is registered
 * under selects its contribution from [WorkspaceBootstrap], so the action adapts from its
 * contribution instead of carrying behavior of its own.
 */
class GenericEditorSelectionAction : DumbAwareAction() {
    // Selection and current-line snapshots are taken on the background thread.
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(event: AnActionEvent) {
        val contribution = contributionOf(event)
        val editor = event.getData(CommonDataKeys.EDITOR)
        // The action is hidden unless a contribution exists and the editor yields either a
        // selection or a single-caret line in a local file.
        event.presentation.isEnabledAndVisible =
            contribution != null && editor?.selectionOrCaretLine() != null
        // The label comes from the contribution.
        contribution?.let { event.presentation.text = it.text() }
    }

    override fun actionPerformed(event: AnActionEvent) {
        // Perform repeats every lookup from its own event instead of relying on the earlier
        // update, and any missing piece makes it do nothing.
        val contribution = contributionOf(event) ?: return
        val editor = event.getData(CommonDataKeys.EDITOR) ?: return
        contribution.onPerform(editor.selectionOrCaretLine() ?: return)
    }

    /** The contribution of whichever id THIS instance was registered under, if any. */
    private fun contributionOf(event: AnActionEvent): EditorSelectionContribution? {
        val project = event.project ?: return null
        // This is null when this instance is not registered with the ActionManager.
        val actionId = ActionManager.getInstance().getId(this) ?: return null
        return project.service<WorkspaceBootstrap>().editorSelectionContribution(actionId)
    }
}
