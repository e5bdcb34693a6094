// Stand-in for the IDE platform's VCS manager: the host finds repositories on demand, so it is always initialised.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project

class ProjectLevelVcsManager private constructor() {
    suspend fun awaitInitialization() = Unit

    companion object {
        private val instance = ProjectLevelVcsManager()

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun getInstance(project: Project): ProjectLevelVcsManager = instance
    }
}
