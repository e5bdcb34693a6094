/*
 * Tests the start-up pieces against a shared call log. ApplicationPluginRunner runs start, ready
 * and stop over its plug-ins in list order, once each, and never builds its context if nothing
 * starts. OneShotStartup runs its block once: a re-entrant call returns at once, and a failure
 * counts as completed. A WorkspaceBootstrap that was ended starts no plug-in and drops waiting
 * callbacks. TerminableIntellijLifetime ends its children and callbacks on terminate or when the
 * parent scope is cancelled.
 */
package com.welterex.neo.platform

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.welterex.neo.platform.facade.application.ApplicationContext
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.bootstrap.ApplicationPluginRunner
import com.welterex.neo.platform.facade.bootstrap.OneShotStartup
import com.welterex.neo.platform.facade.intellij.workspace.TerminableIntellijLifetime
import com.welterex.neo.platform.facade.intellij.workspace.WorkspaceBootstrap
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the start rests on: the plug-in runner, one-shot start-up, workspace ending and lifetimes. */
class BootstrapRulesTest {
    /**
     * The nested classes are inner, so each of their tests gets a fresh outer instance and this
     * log starts empty.
     */
    private val calls = mutableListOf<String>()

    /**
     * The plug-in is inner so that it appends to the outer log. With failStart it logs its start
     * and then throws.
     */
    private inner class Plugin(private val name: String, private val failStart: Boolean = false) : ApplicationPlugin {
        override fun onStartApplication(ctx: ApplicationContext) {
            calls += "$name start"
            if (failStart) error("$name cannot start")
        }

        override fun onApplicationReady(ctx: ReadyApplicationContext) {
            calls += "$name ready"
        }

        override fun onStopApplication(ctx: ReadyApplicationContext) {
            calls += "$name stop"
        }
    }

    /**
     * A context that throws if it is ever evaluated. The stop test checks that it never was.
     */
    private val unusedContext = lazy<ReadyApplicationContext> { error("The context is built only when a phase runs") }

    @Nested
    inner class Runner {
        @Test
        fun `a plug-in that fails to start keeps the others going and is still made ready and stopped`() {
            // Every member of this context throws, which works only because Plugin never reads the
            // context it is handed.
            val context = object : ReadyApplicationContext {
                override val services get() = error("unused")
                override val lifetime get() = error("unused")
                override val facade get() = error("unused")
                override val ui get() = error("unused")
            }
            val runner = ApplicationPluginRunner(listOf(Plugin("a", failStart = true), Plugin("b")), lazyOf(context))

            // The second ensureStarted adds nothing: the log shows each phase once.
            runner.ensureStarted()
            runner.ensureStarted()
            runner.ensureStopped()

            // a's failed start neither stops b from starting nor keeps a from being made ready and
            // stopped.
            assertEquals(listOf("a start", "b start", "a ready", "b ready", "a stop", "b stop"), calls)
        }

        @Test
        fun `stopping a runner that never started does nothing, and it stays stopped`() {
            val runner = ApplicationPluginRunner(listOf(Plugin("a")), unusedContext)

            runner.ensureStopped()

            assertEquals(emptyList<String>(), calls)
            assertFalse(runner.isStarted)
            // The lazy context was never evaluated, so stopping an unstarted runner does not even
            // build its context.
            assertFalse(unusedContext.isInitialized())
        }
    }

    @Nested
    inner class OneShot {
        @Test
        fun `a re-entrant run returns at once and a failed run is not retried`() {
            val startup = OneShotStartup("test")
            var runs = 0

            assertThrows(IllegalStateException::class.java) {
                // The inner ensureRun, made while the outer block runs, returns without running
                // its block. The outer block's error() then escapes as an IllegalStateException.
                startup.ensureRun {
                    runs++
                    startup.ensureRun { runs++ }
                    error("failed")
                }
            }
            // After the failed run, this call runs nothing: runs stays at 1 and the startup counts
            // as completed.
            startup.ensureRun { runs++ }

            assertEquals(1, runs)
            assertTrue(startup.isCompleted)
        }
    }

    @Nested
    inner class Workspace {
        @Test
        fun `an ended workspace starts no plug-in and drops waiting callbacks`(@TempDir folder: Path) {
            // A fresh Application is installed for the service lookup below and disposed in the
            // finally block.
            val application = Application()
            ApplicationManager.setApplication(application)
            // PluginLog is one global object that the recording plug-ins write to, so it is
            // cleared to hold only this test's events.
            PluginLog.events.clear()
            try {
                val bootstrap = Project("ended", folder.toString()).service<WorkspaceBootstrap>()
                // The workspace is ended before any start is asked for.
                bootstrap.end()

                bootstrap.ensureStarted()
                bootstrap.whenStarted { calls += "started" }

                assertEquals(emptyList<String>(), PluginLog.events)
                assertEquals(emptyList<String>(), calls)
            } finally {
                application.dispose()
            }
        }
    }

    @Nested
    inner class Lifetimes {
        /**
         * A parent scope per test. The first test cancels it at its end; the second cancels it as
         * the trigger.
         */
        private val parent = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        @Test
        fun `terminating cancels the scope, runs the callbacks and ends the children`() {
            val lifetime = TerminableIntellijLifetime(parent, "test")
            val child = lifetime.child("child")
            lifetime.onTerminate { calls += "parent ended" }
            child.onTerminate { calls += "child ended" }

            // Terminating cancels the child's scope but not the parent scope.
            lifetime.terminate()
            // A callback added after termination runs at once, which is why it is last in the log.
            lifetime.onTerminate { calls += "late callback" }

            assertTrue(lifetime.isTerminated)
            assertFalse(child.scope.isActive)
            assertTrue(parent.isActive)
            // The two earlier callbacks are compared as a set because their order is not fixed
            // here.
            assertEquals(setOf("child ended", "parent ended"), calls.take(2).toSet())
            assertEquals("late callback", calls.last())
            parent.cancel()
        }

        @Test
        fun `cancelling the parent scope ends the lifetime's scope`() {
            val lifetime = TerminableIntellijLifetime(parent, "test")

            // Cancelling the parent is enough. No terminate call is needed for the lifetime to
            // count as terminated.
            parent.cancel()

            assertTrue(lifetime.isTerminated)
        }
    }
}
