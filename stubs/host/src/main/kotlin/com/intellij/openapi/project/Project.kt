// Stand-in for the IDE platform's Project and ProjectManager: an open project folder with its own services
// and message bus; the manager keeps the open projects and tells listeners when one closes.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

open class Project(val name: String, val basePath: String?) : ComponentManager("project $name") {
    override fun toString() = "Project($name)"
}

@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.APP)
class ProjectManager {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    fun open(project: Project) {
        projects += project
    }

    /** Tells [ProjectCloseListener]s, then disposes the project and its services. */
    fun close(project: Project) {
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectCloseListener.TOPIC)
        publisher.projectClosing(project)
        projects -= project
        project.dispose()
        publisher.projectClosed(project)
    }

    companion object {
        @JvmStatic
        fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
            ?: error("No project manager")
    }
}

interface ProjectCloseListener {
    fun projectClosing(project: Project) {}
    fun projectClosed(project: Project) {}

    companion object {
        @JvmField
        val TOPIC = Topic("project close", ProjectCloseListener::class.java)
    }
}
