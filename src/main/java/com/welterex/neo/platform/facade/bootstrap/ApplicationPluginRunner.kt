/*
 * Drives application plugins through start, ready and stop, each phase guarded by its own
 * OneShotStartup so that it runs at most once. ensureStarted records each plugin in started, calls
 * its start hook with a context that forwards publishing, and then calls the ready hook on every
 * recorded plugin. ensureStopped waits for a start that is in flight, then replays started for the
 * stop hook. The lazy context is resolved only when a phase actually runs, and signal keeps each
 * plugin's failure to that plugin.
 */
package com.welterex.neo.platform.facade.bootstrap

import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import mu.KotlinLogging
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the lifecycle callbacks of application-level plugins.
 *
 * 1. On the first [ensureStarted]:
 *      - [ApplicationPlugin.onStartApplication] is invoked for each plugin with a context
 *        that forwards publishing to the ready context — a crashing plugin is logged and
 *        does not block the remaining plugins.
 *      - Then [ApplicationPlugin.onApplicationReady] is invoked for each plugin.
 * 2. On [ensureStopped], [ApplicationPlugin.onStopApplication] is invoked for each plugin
 *    that was signalled to start, in the order they were started.
 *
 * @param plugins the application plugins to run
 * @param context the ready application context the plugins are started against
 */
public class ApplicationPluginRunner(
    private val plugins: List<ApplicationPlugin>,
    private val context: Lazy<ReadyApplicationContext>,
) {

    /**
     * The two guards are separate and nothing resets startup, so once a runner has started and
     * stopped, ensureStarted stays a no-op.
     */
    private val startup: OneShotStartup = OneShotStartup("application")
    private val shutdown: OneShotStartup = OneShotStartup("application shutdown")
    /**
     * Holds plugins in the order they were signalled to start; it is filled by ensureStarted and
     * may be read by ensureStopped on a different thread.
     */
    private val started: CopyOnWriteArrayList<ApplicationPlugin> = CopyOnWriteArrayList()

    /** Whether the start callbacks have run. */
    public val isStarted: Boolean get() = startup.isCompleted

    /**
     * Starts the application lifecycle: runs [ApplicationPlugin.onStartApplication] for
     * each plugin, then [ApplicationPlugin.onApplicationReady]. No-op after the first call;
     * a call from another thread while the start is running waits for it, and a re-entrant
     * call from a start callback returns while the state is still incomplete.
     */
    public fun ensureStarted() {
        startup.ensureRun {
            val ctx = context.value

            val starting = PublishOnlyApplicationContext(ctx)
            for (plugin in plugins) {
                // The plugin is recorded before its start hook runs, so one whose start failed is
                // still made ready and later stopped. Only a rethrown cancellation ends the loop
                // early, leaving the later plugins unrecorded.
                started.add(plugin)
                signal(plugin, "start") { it.onStartApplication(starting) }
            }
            // Ready runs only after every start hook has run, so a plugin can rely on what the
            // others published while starting.
            for (plugin in started) {
                signal(plugin, "become ready") { it.onApplicationReady(ctx) }
            }
            logger.info { "Started ${started.joinToString { it::class.java.name }}" }
        }
    }

    /**
     * Stops the application: runs [ApplicationPlugin.onStopApplication] for each plugin that
     * was signalled to start. No-op if the app was never started or was already stopped.
     */
    public fun ensureStopped() {
        shutdown.ensureRun {
            // Wait for a start that is in flight on another thread before reading its
            // started plugins; an application that never started has nothing to stop.
            if (startup.isRunning) {
                startup.ensureRun {}
            }
            if (!startup.isCompleted) {
                return@ensureRun
            }

            val ctx = context.value
            for (plugin in started) {
                signal(plugin, "stop") { it.onStopApplication(ctx) }
            }
        }
    }

    /**
     * Runs a lifecycle callback against a plugin, confining a failure to that plugin.
     * Cancellation is always rethrown.
     */
    private fun signal(
        plugin: ApplicationPlugin,
        what: String,
        handler: (ApplicationPlugin) -> Unit,
    ) {
        // runCatching also catches errors, not only exceptions. A rethrown cancellation ends the
        // surrounding loop, and OneShotStartup still marks the phase completed.
        runCatching { handler(plugin) }.onFailure { error ->
            if (error is CancellationException) {
                throw error
            }
            logger.error(error) { "${plugin::class.java.name} failed to $what" }
        }
    }
}

private val logger = KotlinLogging.logger {}
