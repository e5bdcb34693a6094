// Stand-ins for the IDE platform's post-startup activities, run once a project has opened.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}

interface StartupActivity {
    fun runActivity(project: Project)
}
