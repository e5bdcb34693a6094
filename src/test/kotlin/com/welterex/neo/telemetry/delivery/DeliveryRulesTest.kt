/*
 * Checks the delivery side. RetainedEvents keeps events as numbered batch files within a byte
 * budget, and EventTransfer sends batches through a TransferTransport, removing those that are
 * taken. transferAnswer classifies HTTP answers, render turns an event into one JSON line, and
 * deliveringSink decides from the build flag and the version whether events are delivered at all.
 * A temporary directory serves as the store, and hand-made transports and sinks take the place of
 * the network.
 */
package com.welterex.neo.telemetry.delivery

import com.google.gson.JsonParser
import com.welterex.neo.failure.FailureCategory
import com.welterex.neo.http.HttpAnswer
import com.welterex.neo.telemetry.EventConfiguration
import com.welterex.neo.telemetry.EventCorrelation
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.InstallationKind
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryContext
import com.welterex.neo.telemetry.TelemetryEvent
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetrySink
import com.welterex.neo.telemetry.TelemetryValue
import com.welterex.neo.telemetry.TestApplicationContext
import com.welterex.neo.telemetry.TokenUsage
import com.welterex.neo.telemetry.bootstrap.deliveryEnabledByBuild
import com.welterex.neo.telemetry.bootstrap.deliveringSink
import com.welterex.neo.telemetry.core.DiscardingTelemetrySink
import com.welterex.neo.telemetry.storedLines
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Sorted, so comparisons do not depend on the order the directory lists its files.
     */
    private fun batchNames() = dir.listDirectoryEntries("batch-*").map { it.name }.sorted()

    @Test
    fun `a transfer releases taken batches in order and stops at the first one not taken`() {
        val events = RetainedEvents(dir)
        // Each append followed by closeBatch makes one batch per event, giving three batches: a, b
        // and c.
        listOf("a", "b", "c").forEach { events.append(it); events.closeBatch() }
        // Answers are used in order, one for each send.
        val answers = ArrayDeque(listOf(TransferAnswer.Taken, TransferAnswer.Refused(503, "busy"), TransferAnswer.Taken))
        val sent = mutableListOf<String>()
        val transport = object : TransferTransport {
            override fun send(gzippedBody: ByteArray): TransferAnswer {
                sent += GZIPInputStream(gzippedBody.inputStream()).reader().readText()
                return answers.removeFirst()
            }
            override fun close() = Unit
        }

        // Traced: a is Taken and removed; b is Refused, so the transfer stops with b and c kept; c
        // is never sent. Each batch body is the event text plus a newline.
        EventTransfer(transport).transfer(events)

        assertEquals(listOf("a\n", "b\n"), sent)
        assertEquals(listOf("b\n", "c\n"), events.batches().map { Files.readString(it) })
    }

    @Test
    fun `answers are classed as taken, refused with a cut body, or failed`() {
        // A 204 is Taken; a 500 is Refused with its body cut to REPORTED_ANSWER_LENGTH; a 302 is
        // Refused, not followed; and an exception that prevented an answer becomes Failed with the
        // exception's class name.
        assertSame(TransferAnswer.Taken, transferAnswer(HttpAnswer.Received(204, "")))
        assertEquals(TransferAnswer.Refused(500, "x".repeat(REPORTED_ANSWER_LENGTH)), transferAnswer(HttpAnswer.Received(500, "x".repeat(2000))))
        assertEquals(TransferAnswer.Refused(302, ""), transferAnswer(HttpAnswer.Received(302, "")))
        assertEquals(TransferAnswer.Failed("java.io.IOException"), transferAnswer(HttpAnswer.NotReceived(IOException())))
    }

    @Test
    fun `the store turns a previous run's pending events into a batch and keeps within its budget`() {
        // Stands for an earlier run that left events unbatched; opening the store turns them into
        // the first batch.
        dir.resolve("pending.jsonl").writeText("left\n")
        // A budget of 30 bytes holds only a few short batches.
        val events = RetainedEvents(dir, budgetBytes = 30)
        assertEquals(listOf("left\n"), events.batches().map { Files.readString(it) })

        // Each line is 8 bytes with its newline, and 9 from event-10 on.
        repeat(11) { events.append("event-$it"); events.closeBatch() }

        // batch 12 sorts after batch 9: names are zero-padded
        assertEquals("batch-0000000000000000012.jsonl", batchNames().last())
        // Traced: the leftover batch was number 1, so the new ones are 2 to 12; the newest that
        // fit are event-8, event-9 and event-10 at 8 + 8 + 9 = 25 bytes, since adding event-7
        // would make 33, over 30.
        assertEquals(listOf("event-8", "event-9", "event-10"), storedLines(dir))
    }

    @Test
    fun `a rendered event keeps unknown, unavailable and absent apart`() {
        val context = TelemetryContext("device", "IDE", "TI-1", "1", "Linux", "6", "amd64", "1.0", InstallationKind.NIGHTLY)
        // Parsing the rendered line lets the test inspect single fields.
        fun render(configuration: EventConfiguration, outcome: EventOutcome?) = JsonParser.parseString(
            TelemetryEvent(
                TelemetryEventName.TOOL_CALL_COMPLETED, "o", 5L, "run", OccurrenceKind.GENERATED_CONTENT_DECISION, context,
                correlation = EventCorrelation(toolCallId = "t"),
                subject = mapOf("size" to TelemetryValue.Unknown, "lang" to TelemetryValue.Unavailable, "kinds" to TelemetryValue.Items(setOf("a"))),
                configuration = configuration,
                outcome = outcome,
            ).render(),
        ).asJsonObject

        val line = render(EventConfiguration.Unavailable, EventOutcome.Succeeded(1500.milliseconds, TokenUsage(inputTokens = 3)))
        // A null accountUid is left out of the line, not written as null, while a missing project
        // id is written as an empty string.
        assertFalse(line.has("accountUid"))
        assertEquals("", line["projectId"].asString)
        // GENERATED_CONTENT_DECISION renders as "ACCEPTANCE".
        assertEquals("ACCEPTANCE", line["interactionKind"].asString)
        val payload = line["jsonPayload"].asJsonObject
        assertEquals("NIGHTLY", payload["installation"].asString)
        // workspaceId is absent because the correlation only set a tool call id.
        assertFalse(payload.has("workspaceId"))
        // Unknown and Unavailable become objects with a "state" field and Items becomes an array,
        // so an unknown value cannot be mistaken for an empty one.
        assertEquals("""{"size":{"state":"unknown"},"lang":{"state":"unavailable"},"kinds":["a"]}""", payload["subject"].toString())
        assertEquals("unavailable", payload["configuration"].asString)
        // The duration is given in milliseconds (1.5 s gives 1500), and token counts that were not
        // set are left out.
        assertEquals("""{"result":"succeeded","durationMillis":1500,"inputTokens":3}""", payload["outcome"].toString())

        val failed = render(EventConfiguration.None, EventOutcome.Failed(FailureCategory.TIMEOUT, "slow"))["jsonPayload"].asJsonObject
        // None leaves out the configuration key entirely, where Unavailable writes "unavailable".
        assertFalse(failed.has("configuration"))
        assertEquals("""{"result":"failed","category":"TIMEOUT","detail":"slow"}""", failed["outcome"].toString())
    }

    @Test
    fun `only a delivering build of a release or nightly delivers, into the data directory`() {
        // Guards that the packaged properties enable delivery, so the cases below test the version
        // rules and not a build with delivery turned off.
        assertTrue(deliveryEnabledByBuild, "the shipped telemetry-delivery.properties enables delivery")
        val built = mutableListOf<Path>()
        val sink = object : TelemetrySink {
            override fun accept(event: TelemetryEvent) = Unit
            override fun close() = Unit
        }
        fun sinkFor(version: String, enabled: Boolean = true) =
            deliveringSink(TestApplicationContext(dir, version).environment, enabled) { store, _ -> built.add(store); sink }

        // Traced: a disabled flag, a SNAPSHOT version and "unknown" each get
        // DiscardingTelemetrySink, while a release and a nightly get the built sink.
        assertSame(DiscardingTelemetrySink, sinkFor("1.2.3", enabled = false))
        assertSame(DiscardingTelemetrySink, sinkFor("1.2-SNAPSHOT"))
        assertSame(DiscardingTelemetrySink, sinkFor("unknown"))
        assertSame(sink, sinkFor("1.2.3"))
        assertSame(sink, sinkFor("1.3-nightly-2"))
        // The builder ran only for the two delivering cases, each time with the telemetry
        // directory under the data directory.
        assertEquals(listOf(dir.resolve("telemetry"), dir.resolve("telemetry")), built)
    }
}
