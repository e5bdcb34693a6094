/*
 * Drives workspace startup the way the host does. An application is installed, the
 * app-frame-created event reaches the plugin's application listener, a project opens, and the
 * startup activity runs on it. The project's WorkspaceBootstrap must then return a contribution
 * for both the chat and the history tool window.
 */
package com.welterex.neo.frontend.di

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.welterex.neo.frontend.navigation.CHAT_TOOL_WINDOW_ID
import com.welterex.neo.frontend.navigation.HISTORY_TOOL_WINDOW_ID
import com.welterex.neo.platform.facade.intellij.application.ApplicationLifecycleListener
import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceBootstrap
import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceStartupActivity
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The start as the host drives it: the application frame, then a project opening. */
class NeoWorkspaceStartTest {
    @Test
    fun `opening a project composes the workspace and contributes the chat and history tool windows`(
        @TempDir home: Path,
        @TempDir folder: Path,
    ) {
        // Points neo.host.home at a JUnit temporary directory before the application is created.
        System.setProperty("neo.host.home", home.toString())
        val application = Application()
        // Installed as the global application for the whole test. The finally block disposes it
        // even when an assertion fails.
        ApplicationManager.setApplication(application)
        try {
            application.messageBus.connect().subscribe(AppLifecycleListener.TOPIC, ApplicationLifecycleListener())
            // The listener is subscribed before the event is published, because a message bus
            // delivers only to connections that exist at publish time.
            application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(emptyList())
            val project = Project("demo", folder.toString())
            ProjectManager.getInstance().open(project)

            // execute is a suspend function, so it runs to completion under runBlocking before the
            // checks.
            runBlocking { WorkspaceStartupActivity().execute(project) }

            // NeoWorkspacePlugin contributes both windows only when the whole composition was built.
            val bootstrap = project.service<WorkspaceBootstrap>()
            assertNotNull(bootstrap.toolWindowContribution(CHAT_TOOL_WINDOW_ID))
            assertNotNull(bootstrap.toolWindowContribution(HISTORY_TOOL_WINDOW_ID))
        } finally {
            application.dispose()
        }
    }
}
