/*
 * Runs the telemetry plug-ins through ApplicationPluginRunner and TestApplicationContext the way
 * the host would, then inspects what reached the local JSONL store or a stub HTTP server. Each
 * test points settings and identity at isolated places through system properties before it runs
 * and removes them afterwards. The retaining plug-in pairs the real store with a transport that
 * always fails and an OnDemand schedule, so its events stay on disk; the release test instead uses
 * the default plug-in against an unused port and then a stub server. The workspace test replaces
 * the host's workspace objects with reflection proxies and a capturing recorder.
 */
package com.welterex.neo.telemetry

import com.google.gson.JsonParser
import com.welterex.neo.platform.facade.bootstrap.ApplicationPluginRunner
import com.welterex.neo.platform.facade.workspace.WorkspaceAttribute
import com.welterex.neo.platform.facade.workspace.WorkspaceAttributes
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.platform.facade.workspace.WorkspaceLanguage
import com.welterex.neo.stubs.servers.StubServers
import com.welterex.neo.telemetry.bootstrap.TelemetryApplicationPlugin
import com.welterex.neo.telemetry.bootstrap.TelemetryWorkspacePlugin
import com.welterex.neo.telemetry.core.TelemetryKillSwitch
import com.welterex.neo.telemetry.delivery.DeliveringTelemetrySink
import com.welterex.neo.telemetry.delivery.EventTransfer
import com.welterex.neo.telemetry.delivery.RepeatedAction
import com.welterex.neo.telemetry.delivery.RetainedEvents
import com.welterex.neo.telemetry.delivery.TelemetryEndpoints
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The telemetry jobs as the host runs them: record through the published recorder, deliver, stop. */
class TelemetryJobTest {
    @TempDir
    lateinit var dir: Path

    @BeforeEach
    fun isolate() = isolateUserState(dir)

    @AfterEach
    fun forget() = forgetUserState()

    /** Delivery that runs only when the test says so. */
    private class OnDemand : RepeatedAction {
        // start stores the delivery action instead of scheduling it, and stop swaps in a no-op so
        // a late call cannot reach a stopped sink.
        var action: () -> Unit = {}
        override fun start(action: () -> Unit) { this.action = action }
        override fun stop() { action = {} }
    }

    /** Starts [plugin] as the host does, lets [use] record, then stops the application. */
    private fun runApplication(
        plugin: TelemetryApplicationPlugin = retaining(),
        version: String = "1.2.3",
        use: (TelemetryRecorder) -> Unit = {},
    ): TestApplicationContext {
        val context = TestApplicationContext(dir, version)
        // The context is passed lazily, so the runner creates it only when it first reads it.
        val runner = ApplicationPluginRunner(listOf(plugin), lazy { context })
        runner.ensureStarted()
        // The recorder is looked up only after ensureStarted, once the plug-in has published it in
        // the services.
        use(context.services.get(TelemetryRecorder::class.java))
        // ensureStopped comes before terminate, which then runs every action registered through
        // the lifetime's onTerminate.
        runner.ensureStopped()
        context.terminate()
        return context
    }

    /** The plug-in with the real store under [store] and nowhere to deliver. */
    private fun retaining(store: Path = dir.resolve("telemetry")) =
        TelemetryApplicationPlugin { DeliveringTelemetrySink(RetainedEvents(store), EventTransfer(Unreachable), OnDemand()) }

    /**
     * Reads the eventId of each stored JSON line, keeping the order of the lines.
     */
    private fun eventIds(lines: List<String>) =
        lines.map { JsonParser.parseString(it).asJsonObject["eventId"].asString }

    @Test
    fun `an event recorded through the published recorder lands in the local store`() {
        runApplication {
            it.record(
                TelemetryEventName.TURN_REQUESTED,
                OccurrenceKind.USER_ACTION,
                EventCorrelation(conversationId = "c-1"),
                subject = mapOf("attachments" to TelemetryValue.Count(2)),
            )
        }

        // storedLines reads files in sorted name order, so the list follows recording order:
        // Started, the recorded turn, then Stopped.
        val lines = storedLines(dir.resolve("telemetry"))
        assertEquals(
            listOf("application.Application.Started", "chat.Turn.Requested", "application.Application.Stopped"),
            eventIds(lines),
        )
        val turn = JsonParser.parseString(lines[1]).asJsonObject
        // An event recorded as USER_ACTION is rendered with the interaction kind "USER_CLICK".
        assertEquals("USER_CLICK", turn["interactionKind"].asString)
        val payload = turn["jsonPayload"].asJsonObject
        assertEquals("c-1", payload["conversationId"].asString)
        assertEquals(2, payload["subject"].asJsonObject["attachments"].asInt)
    }

    @Test
    fun `a release delivers its events as gzip JSONL batches to the configured endpoint`() {
        val servers = StubServers().start()
        // Batches arrive as gzip files in the stub's directory; sorting their paths and reading
        // each one as lines gives the delivered events in order.
        fun delivered() = Files.list(servers.batches).use { it.sorted().toList() }
            .flatMap { GZIPInputStream(Files.newInputStream(it)).reader().readLines() }
        try {
            // the first run finds no endpoint listening and keeps its events; the next start offers them
            val nobody = ServerSocket(0).use { it.localPort }
            System.setProperty(TelemetryEndpoints.TELEMETRY_KEY, "http://127.0.0.1:$nobody/telemetry")
            runApplication(TelemetryApplicationPlugin()) { it.record(TelemetryEventName.SURFACE_SHOWN, OccurrenceKind.SYSTEM_FACT) }
            System.setProperty(TelemetryEndpoints.TELEMETRY_KEY, servers.settings().getValue(TelemetryEndpoints.TELEMETRY_KEY))
            // The first run's three retained events go out ahead of this run's own, so waiting for
            // three delivered lines is enough; awaitThat gives up after five seconds.
            runApplication(TelemetryApplicationPlugin()) { awaitThat { delivered().size >= 3 } }
        } finally {
            // Cleared in finally so that a failed run does not leave the endpoint set for later
            // tests in the same JVM.
            System.clearProperty(TelemetryEndpoints.TELEMETRY_KEY)
            servers.stop()
        }
        assertEquals(
            listOf("application.Application.Started", "ui.Surface.Shown", "application.Application.Stopped"),
            eventIds(delivered()).take(3),
        )
    }

    @Test
    fun `the kill switch keeps every event out of the store`() {
        System.setProperty(TelemetryKillSwitch.KEY, "true")
        try {
            runApplication { it.record(TelemetryEventName.SURFACE_SHOWN, OccurrenceKind.SYSTEM_FACT) }
        } finally {
            System.clearProperty(TelemetryKillSwitch.KEY)
        }
        // Not even the plug-in's own Started and Stopped events are stored while the switch is on.
        assertTrue(storedLines(dir.resolve("telemetry")).isEmpty())
    }

    @Test
    fun `each start tells which version ran before`() {
        // Each run gets its own store directory, so the first stored line is that run's Started
        // event.
        fun start(version: String, run: Int): Pair<PreviousRun, String?> {
            val store = dir.resolve("run-$run")
            val context = runApplication(retaining(store), version)
            val started = JsonParser.parseString(storedLines(store).first()).asJsonObject["jsonPayload"].asJsonObject
            // previousVersion is absent when the same version ran before, so told is null in that
            // case.
            val told = started["subject"]?.asJsonObject?.get("previousVersion")?.asString
            return context.services.get(PreviousRun::class.java) to told
        }
        // Traced: the first start finds no record and tells "none"; a second start on 1.0 sees
        // Recorded("1.0") but tells nothing; a start on 1.1 tells "1.0".
        assertEquals(PreviousRun.None to "none", start("1.0", 1))
        assertEquals(PreviousRun.Recorded("1.0") to null, start("1.0", 2))
        assertEquals(PreviousRun.Recorded("1.0") to "1.0", start("1.1", 3))
    }

    @Test
    fun `an opened workspace is recorded under a pseudonym, and its close under the same one`() {
        val recorded = mutableListOf<Triple<TelemetryEventName, EventCorrelation, Map<String, TelemetryValue>>>()
        // Collects the name, correlation and subject of each call instead of building events.
        val recorder = object : TelemetryRecorder {
            override fun record(
                name: TelemetryEventName, kind: OccurrenceKind, correlation: EventCorrelation,
                subject: Map<String, TelemetryValue>, configuration: () -> EventConfiguration, outcome: EventOutcome?,
            ) { recorded += Triple(name, correlation, subject) }
        }
        // Registering the capturing recorder lets the workspace plug-in find it among the
        // application services.
        val app = TestApplicationContext(dir).apply { services.register(TelemetryRecorder::class.java, recorder) }
        val attributes = WorkspaceAttributes(
            WorkspaceAttribute.Determined(setOf(WorkspaceLanguage.KOTLIN, WorkspaceLanguage.JAVA)),
            WorkspaceAttribute.Unknown,
            WorkspaceAttribute.Unavailable,
        )
        // The proxies answer only the listed getters; any other call throws
        // UnsupportedOperationException, so the test fails if the plug-in reads anything else.
        val workspace = only(WorkspaceFacade::class.java, "getName" to "secret-project", "attributes" to attributes)
        val context = only(
            WorkspaceContext::class.java,
            "getLifetime" to app.lifetime, "getWorkspace" to workspace, "getApplicationServices" to app.services,
        )

        TelemetryWorkspacePlugin().onOpenWorkspace(context)
        // The workspace context shares app.lifetime, so running its termination actions is what
        // records the close.
        app.terminate()

        // The destructuring needs at least two recorded calls, the open and then the close.
        val (opened, closed) = recorded
        assertEquals(TelemetryEventName.WORKSPACE_OPENED to TelemetryEventName.WORKSPACE_CLOSED, opened.first to closed.first)
        // The workspace id is a 64-character pseudonym that does not contain the workspace name.
        val pseudonym = opened.second.workspaceId!!
        assertEquals(64, pseudonym.length)
        assertFalse("secret-project" in pseudonym)
        // Open and close carry identical correlations, so one workspace keeps one pseudonym.
        assertEquals(opened.second, closed.second)
        // Each WorkspaceAttribute becomes a TelemetryValue: Determined becomes Items of the enum
        // names, and Unknown and Unavailable become their own markers.
        assertEquals(
            mapOf(
                "languages" to TelemetryValue.Items(setOf("KOTLIN", "JAVA")),
                "buildSystems" to TelemetryValue.Unknown,
                "sizeBand" to TelemetryValue.Unavailable,
            ),
            opened.third,
        )
    }
}
