/*
 * Defines plug-ins that record what they see into the global PluginLog. The application plug-in
 * logs its start, publishes a Greeting, and reads it back from the services when ready. The
 * workspace plug-in reads the same Greeting from the application services when a workspace opens,
 * so it relies on the application start having run first. It also contributes one tool window.
 */
package com.welterex.neo.platform

import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.application.publish
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.platform.facade.workspace.WorkspacePlugin
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JLabel

/** What the test plug-ins saw, in order. */
object PluginLog {
    /**
     * A CopyOnWriteArrayList, so plug-ins called on other threads can append while a test reads or
     * clears the log.
     */
    val events = CopyOnWriteArrayList<String>()
}

/** Published while starting, read when ready. */
class Greeting(val text: String)

/** An application plug-in found through META-INF/services of the tests. */
class RecordingApplicationPlugin : ApplicationPlugin {
    override fun onStartApplication(ctx: ApplicationContext) {
        PluginLog.events += "start"
        // Published during start so that the ready phase and opening workspaces can fetch it by
        // class.
        ctx.publish(Greeting("published at start"))
    }

    override fun onApplicationReady(ctx: ReadyApplicationContext) {
        // The ready line carries the greeting text, which shows that what start published reached
        // the services.
        PluginLog.events += "ready: ${ctx.services.get(Greeting::class.java).text}"
    }

    override fun onStopApplication(ctx: ReadyApplicationContext) {
        PluginLog.events += "stop"
    }
}

/** A workspace plug-in that contributes one tool window. */
class RecordingWorkspacePlugin : WorkspacePlugin {
    override fun onOpenWorkspace(ctx: WorkspaceContext) {
        // Logs the workspace name together with the greeting published by the application plug-in.
        PluginLog.events += "open ${ctx.workspace.name} with ${ctx.applicationServices.get(Greeting::class.java).text}"
        // The tool window's content is built by the lambda, a label naming the workspace.
        ctx.ui.toolWindow(TOOL_WINDOW_ID) { JLabel("contributed by ${ctx.workspace.name}") }
    }

    companion object {
        /**
         * The id under which the tool window is registered.
         */
        const val TOOL_WINDOW_ID = "Recording"
    }
}
