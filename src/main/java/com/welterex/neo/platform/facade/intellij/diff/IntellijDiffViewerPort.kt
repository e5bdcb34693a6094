/*
 * Opens a list of before/after diff requests as one editor tab in the project. It builds the diff
 * file first, then queues the open on the application's UI thread.
 */
package com.welterex.neo.platform.facade.intellij.diff

import com.welterex.neo.platform.facade.diff.DiffSideTitles
import com.welterex.neo.platform.facade.diff.DiffViewRequest
import com.welterex.neo.platform.facade.diff.DiffViewerPort
import com.intellij.diff.editor.DiffEditorTabFilesManager
import com.intellij.openapi.project.Project
import com.intellij.util.application

class IntellijDiffViewerPort(private val project: Project) : DiffViewerPort {

    override fun show(requests: List<DiffViewRequest>, titles: DiffSideTitles) {
        // An empty request list yields null, so nothing is scheduled.
        val file = RequestChainDiffFile.of(requests, titles) ?: return
        application.invokeLater {
            // The project can close between queuing and running, so the open is skipped once it is
            // disposed.
            if (project.isDisposed) return@invokeLater
            DiffEditorTabFilesManager.getInstance(project).showDiffFile(file, /* focusEditor = */ true)
        }
    }
}
