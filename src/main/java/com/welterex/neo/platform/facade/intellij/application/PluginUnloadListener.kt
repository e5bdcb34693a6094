/*
 * Ends every open project's workspace just before this plugin is unloaded, whether for an update
 * or for removal.
 */
package com.welterex.neo.platform.facade.intellij.application

import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceBootstrap
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.cl.PluginAwareClassLoader
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ProjectManager

class PluginUnloadListener : DynamicPluginListener {
    override fun beforePluginUnload(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
        val pluginId = pluginDescriptor.pluginId
        // The callback fires for every plugin, so it acts only when the descriptor's id matches
        // the id of the loader that loaded this class. Any other loader type returns at once.
        val loader = this.javaClass.classLoader as? PluginAwareClassLoader ?: return
        if (pluginId != loader.pluginId) return

        // Disposed projects are left out, so no service is requested from them.
        val openProjects = ProjectManager.getInstance().openProjects.filterNot { it.isDisposed }
        for (project in openProjects) {
            val projectService = project.service<WorkspaceBootstrap>()
            projectService.end()
        }
    }
}
