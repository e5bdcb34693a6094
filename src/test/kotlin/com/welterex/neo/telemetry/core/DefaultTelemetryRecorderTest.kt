/*
 * Checks how DefaultTelemetryRecorder turns record calls into events and hands them to a sink
 * through an EventDispatch. Inline runs each submitted task on the calling thread, so an event has
 * reached the sink by the time record returns. It can instead refuse every task, or report
 * abandoned tasks when closed. The recorder gets fixed suppliers for the timestamp, occurrence id,
 * account and run id, a kill switch over an empty settings registry, and a sink that throws for
 * SURFACE_HIDDEN.
 */
package com.welterex.neo.telemetry.core

import com.welterex.neo.failure.FailureCategory
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.InstallationKind
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryContext
import com.welterex.neo.telemetry.TelemetryEvent
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetrySink
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DefaultTelemetryRecorderTest {
    private val context = TelemetryContext("device", "IDE", "TI-1", "1", "Linux", "6", "amd64", "1.0", InstallationKind.RELEASE)
    private val accepted = mutableListOf<TelemetryEvent>()

    /** Runs each event at once, or refuses it when [full]. */
    private class Inline(var full: Boolean = false, val abandoned: Int = 0) : EventDispatch {
        // When full, it returns false without running the task, as a dispatch with no room would.
        override fun submit(task: () -> Unit): Boolean = if (full) false else { task(); true }
        // The number returned by close is the count of events left unrun.
        override fun close() = abandoned
    }

    private fun recorder(dispatch: EventDispatch, sink: TelemetrySink = collecting(), account: () -> String? = { null }) =
        DefaultTelemetryRecorder(sink, context, TelemetryKillSwitch(SettingsRegistry(emptyMap(), null)), dispatch, { 7L }, { "occurrence" }, account, "run")

    private fun collecting() = object : TelemetrySink {
        override fun accept(event: TelemetryEvent) {
            // Throws for one event name only, so a test can show that a failing sink loses just
            // that event.
            if (event.name == TelemetryEventName.SURFACE_HIDDEN) error("sink fails")
            accepted += event
        }
        override fun close() = Unit
    }

    @Test
    fun `failing suppliers and sinks cost at most their own event`() {
        // The account supplier throws for every event; the event that arrives then has a null
        // accountUid.
        val recorder = recorder(Inline(), account = { error("no account") })
        recorder.record(TelemetryEventName.SURFACE_HIDDEN, OccurrenceKind.SYSTEM_FACT)
        recorder.record(TelemetryEventName.SURFACE_SHOWN, OccurrenceKind.SYSTEM_FACT, configuration = { error("unreadable") })

        // Only SURFACE_SHOWN arrives: the hidden event failed in the sink, and the throwing
        // configuration supplier became Unavailable instead of dropping the event.
        val shown = accepted.single()
        assertEquals(EventConfiguration.Unavailable, shown.configuration)
        assertNull(shown.accountUid)
        assertEquals("run", shown.runId)
    }

    @Test
    fun `refused and abandoned events are counted as drops`() {
        val dispatch = Inline(full = true, abandoned = 2)
        val recorder = recorder(dispatch)
        recorder.record(TelemetryEventName.SURFACE_SHOWN, OccurrenceKind.SYSTEM_FACT)
        recorder.close()
        // Traced: the one refused submit counts 1, and close reports 2 abandoned, giving 3.
        assertEquals(3, recorder.droppedEvents)
        assertEquals(emptyList<TelemetryEvent>(), accepted)
    }

    @Test
    fun `a failure detail is recorded with its secrets reduced`() {
        recorder(Inline()).record(
            TelemetryEventName.TOOL_CALL_COMPLETED,
            OccurrenceKind.SYSTEM_FACT,
            outcome = EventOutcome.Failed(
                FailureCategory.TOOL,
                "Authorization: Bearer abc def\nfailed API_KEY=s3cret reading /home/ann/work/notes.txt and C:\\Users\\ann\\ and ok",
            ),
        )
        // The text after "Authorization:" and after "API_KEY=" becomes <reduced>, the Unix path
        // keeps only its file name, the Windows directory path is reduced whole, and the remaining
        // words stay.
        assertEquals(
            "Authorization: <reduced>\nfailed API_KEY=<reduced> reading notes.txt and <reduced> and ok",
            (accepted.single().outcome as EventOutcome.Failed).detail,
        )
    }
}
