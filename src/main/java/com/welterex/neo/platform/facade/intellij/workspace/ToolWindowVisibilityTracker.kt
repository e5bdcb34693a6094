/*
 * Keeps one boolean StateFlow per requested tool-window id for visibility, and a separate one for
 * focus. Both are refreshed from the ToolWindowManager whenever the project's tool-window state
 * changes. Flows are created lazily by tracked, start as false and are never removed. Every
 * refresh recomputes all tracked ids, so one window's change rewrites the others with their
 * current values too.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job

/**
 * Project-scoped source of tool-window visibility and focus, exposed as [StateFlow]s.
 *
 * Listens to [ToolWindowManagerListener.stateChanged] on the project message bus; the connection
 * is disconnected when the given scope completes.
 *
 * Only windows somebody asked about are tracked.
 */
class ToolWindowVisibilityTracker(private val project: Project, scope: CoroutineScope) {

    private val visibility = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()
    private val focus = ConcurrentHashMap<String, MutableStateFlow<Boolean>>()

    init {
        val connection = project.messageBus.connect()
        connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun stateChanged(toolWindowManager: ToolWindowManager) = refresh()
        })
        scope.coroutineContext.job.invokeOnCompletion { connection.disconnect() }
    }

    fun visibilityOf(id: String): StateFlow<Boolean> = tracked(visibility, id)
    fun focusOf(id: String): StateFlow<Boolean> = tracked(focus, id)

    private fun tracked(flows: ConcurrentHashMap<String, MutableStateFlow<Boolean>>, id: String): StateFlow<Boolean> {
        var created = false
        // computeIfAbsent runs the lambda at most once per id, so only the call that inserts the
        // flow sees created as true and schedules the first refresh.
        val flow = flows.computeIfAbsent(id) { created = true; MutableStateFlow(false) }
        // A newly tracked id gets its current state from a refresh scheduled unless the project is disposed.
        if (created) {
            application.invokeLater({ refresh() }, project.disposed)
        }
        return flow.asStateFlow()
    }

    private fun refresh() {
        val manager = ToolWindowManager.getInstance(project)
        // An id with no registered tool window reads as not visible.
        visibility.forEach { (id, flow) -> flow.value = manager.getToolWindow(id)?.isVisible ?: false }
        // Only the active window's id counts as focused, so after a refresh at most one focus flow
        // holds true.
        focus.forEach { (id, flow) -> flow.value = manager.activeToolWindowId == id }
    }
}
