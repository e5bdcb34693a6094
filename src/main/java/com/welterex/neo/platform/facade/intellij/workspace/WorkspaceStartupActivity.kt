/*
 * Runs as a suspending project activity when a project opens and only asks the project-level
 * WorkspaceBootstrap service to start through ensureStarted.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * The startup hook that fires [WorkspaceBootstrap].
 */
internal class WorkspaceStartupActivity : ProjectActivity {

    /** Makes sure the project's [WorkspaceBootstrap] service is started. */
    override suspend fun execute(project: Project) {
        project.service<WorkspaceBootstrap>().ensureStarted()
    }
}
