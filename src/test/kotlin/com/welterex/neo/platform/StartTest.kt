/*
 * Drives the plugin's start as the host does, on a new Application for each test. One test fires
 * the application lifecycle listener through the message bus; the other opens a project and runs
 * the workspace startup activity before registering the tool window. Results are read from
 * PluginLog.events, whose expected entries show that ready sees what start published.
 */
package com.welterex.neo.platform

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.welterex.neo.platform.facade.intellij.application.ApplicationLifecycleListener
import com.welterex.neo.platform.facade.intellij.workspace.GenericToolWindowFactory
import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceStartupActivity
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The start as the host drives it: application listeners, then a project opening. */
class StartTest {
    private lateinit var application: Application

    @BeforeEach
    fun freshApplication(@TempDir home: Path) {
        System.setProperty("neo.host.home", home.toString())
        application = Application()
        ApplicationManager.setApplication(application)
        // PluginLog.events outlives each test, so it is cleared for the exact list comparisons.
        PluginLog.events.clear()
    }

    @AfterEach
    fun closeApplication() = application.dispose()

    @Test
    fun `application plug-ins are discovered and run start, ready and stop as the host fires them`() {
        application.messageBus.connect().subscribe(AppLifecycleListener.TOPIC, ApplicationLifecycleListener())

        application.messageBus.syncPublisher(AppLifecycleListener.TOPIC).appFrameCreated(emptyList())
        // The poll allows start and ready to finish after appFrameCreated returns; disposing
        // earlier could log stop before them.
        waitFor { PluginLog.events.size == 2 }
        // Disposing fires the stop entry; the later closeApplication disposes again.
        application.dispose()

        assertEquals(listOf("start", "ready: published at start", "stop"), PluginLog.events)
    }

    @Test
    fun `workspace plug-ins run when a project opens and fill its tool window`(@TempDir folder: Path) {
        Files.writeString(folder.resolve("Main.kt"), "fun main() {}")
        val project = Project("demo", folder.toString())
        ProjectManager.getInstance().open(project)

        runBlocking { WorkspaceStartupActivity().execute(project) }
        val window = ToolWindowManager.getInstance(project).registerToolWindow(RecordingWorkspacePlugin.TOOL_WINDOW_ID, GenericToolWindowFactory())
        // An empty invokeAndWait returns once everything queued on the event thread before it has
        // run, so the content the factory added is in place for the checks.
        SwingUtilities.invokeAndWait {}

        assertEquals(listOf("start", "ready: published at start", "open demo with published at start"), PluginLog.events)
        assertEquals("contributed by demo", (window.contentManager.contents.single().component as JLabel).text)
    }

    /**
     * Polls every 10 ms for up to 10 s (10_000_000_000 ns); on timeout check throws
     * IllegalStateException listing the events seen.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out; saw ${PluginLog.events}" }
            Thread.sleep(10)
        }
    }
}
