/*
 * Rules the engine's jobs rest on: the journal's reads and live updates, the recorder's turn gate,
 * usage and truncation folds, image formats, and journal migration.
 */
package com.welterex.neo.plugin.engine

import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ContextUsage
import com.welterex.neo.plugin.engine.api.model.ContextUsedTokens
import com.welterex.neo.plugin.engine.api.model.ContextWindowTokens
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.StopReason
import com.welterex.neo.plugin.engine.core.ChatElementsReducer
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ContextBoundaryReason
import com.welterex.neo.plugin.engine.core.ContextUsageState
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.JournalRecorder
import com.welterex.neo.plugin.engine.core.RetryInitiator
import com.welterex.neo.plugin.engine.core.UsageReducer
import com.welterex.neo.plugin.engine.core.content.ImageFormat
import com.welterex.neo.plugin.engine.core.content.imageMimeTypeOf
import com.welterex.neo.plugin.engine.core.engineJournal
import com.welterex.neo.plugin.engine.serialization.EngineJournalJsonlCodec
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/**
 * Each test builds its own journal with engineJournal, so sequences start at 0 in each.
 */
class EngineRulesTest {
    private fun message(text: String) = EngineEvent.UserMessageAdded(Prompt.ofText(text))
    private fun backend(event: BackendEvent) = EngineEvent.FromBackend(event)

    @Test
    fun `the journal numbers events from 0, reads from a sequence and follows appends after the stored ones`() = runBlocking {
        val journal = engineJournal(ChatId("c"))
        journal.append(message("a"))
        journal.append(message("b"))
        // read(1) returns events from sequence 1 on, here only b.
        assertEquals(listOf(1L), journal.read(1).map { it.sequence })
        // updates(1) gives the stored event b and then follows appends; take(2) ends after c, and
        // the timeout keeps a lost append from hanging the test.
        val followed = async { withTimeout(5.seconds) { journal.updates(1).take(2).toList() } }
        // runBlocking runs one coroutine at a time, so yield lets the collector start before c is
        // appended, and c reaches it as a live update.
        yield()
        journal.append(message("c"))
        assertEquals(listOf(1L, 2L), followed.await().map { it.sequence })
    }

    @Test
    fun `a cancel is recorded only while a turn is open`() = runBlocking {
        val journal = engineJournal(ChatId("c"))
        val recorder = JournalRecorder(journal)
        // record returns whether it journalled the event; with no turn open, the cancel is
        // refused.
        assertFalse(recorder.record(EngineEvent.CancelRequested))
        recorder.record(message("a"))
        // The user message opened a turn, so this cancel is recorded.
        assertEquals(true, recorder.record(EngineEvent.CancelRequested))
        recorder.record(backend(BackendEvent.TurnFinished(StopReason.CANCELLED)))
        // TurnFinished closed the turn, so a further cancel is refused again.
        assertFalse(recorder.record(EngineEvent.CancelRequested))
        // The message, the accepted cancel and the turn's end are stored; the refused cancels add
        // nothing.
        assertEquals(3, journal.read().size)
    }

    @Test
    fun `usage is exact when reported and approximate after a context boundary`() {
        val journal = engineJournal(ChatId("c"))
        val usage = ContextUsage(ContextUsedTokens.parse(1234)!!, ContextWindowTokens.parse(8000)!!)
        val reducer = UsageReducer()
        // append returns the stored event, which is what fold takes.
        val exact = reducer.fold(reducer.initialState, journal.append(backend(BackendEvent.UsageUpdated(usage))))
        // 1234 of 8000 tokens is 15.4 percent, shown as 15.
        assertEquals(15, (exact as ContextUsageState.Exact).displayPercent)
        val after = reducer.fold(exact, journal.append(EngineEvent.ContextBoundary(ContextBoundaryReason.Compaction)))
        // A compaction boundary keeps the last reported usage but marks it approximate.
        assertEquals(ContextUsageState.Approximate(usage), after)
    }

    @Test
    fun `an edit boundary drops the elements from the edited message on`() {
        val journal = engineJournal(ChatId("c"))
        val reducer = ChatElementsReducer()
        // Sequences are 0 for first, 1 for second, 2 for the boundary and 3 for edited; Edit(1)
        // drops the elements from sequence 1 on.
        val events = listOf(message("first"), message("second"), EngineEvent.ContextBoundary(ContextBoundaryReason.Edit(1)), message("edited"))
        val elements = events.map(journal::append).fold(reducer.initialState, reducer::fold)
        // Element ids carry the message's sequence, so user-0 and user-3 remain.
        assertEquals(listOf("user-0", "user-3"), elements.map { it.id })
    }

    @Test
    fun `image formats are known by their leading bytes and by MIME type`() {
        // imageMimeTypeOf recognises these leading bytes as PNG.
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10)
        assertEquals("image/png", imageMimeTypeOf(png))
        // A RIFF container counts as WEBP only by the form type after the four size bytes; the
        // same container with WAVE gives null.
        assertEquals(ImageFormat.WEBP, ImageFormat.ofHeader("RIFF\u0000\u0000\u0000\u0000WEBPVP8 ".toByteArray()))
        assertNull(ImageFormat.ofHeader("RIFF\u0000\u0000\u0000\u0000WAVEfmt ".toByteArray()))
        // MIME matching ignores case and any parameters after the semicolon.
        assertEquals(ImageFormat.JPEG, ImageFormat.ofMimeType("Image/JPEG; q=1"))
        // A non-image type gives null.
        assertNull(ImageFormat.ofMimeType("text/plain"))
    }

    @Test
    fun `a journal of the first schema version migrates to the current events`() {
        // A version-1 journal: a header line with the schema version, then one event per line;
        // this TurnRetried has no initiator.
        val old = "{\"schemaVersion\":1}\n{\"sequence\":0,\"timestampMillis\":5,\"event\":{\"type\":\"TurnRetried\"}}\n"
        val event = EngineJournalJsonlCodec().decode(old).single()
        // The missing initiator becomes AUTOMATIC on migration.
        assertEquals(EngineEvent.TurnRetried(RetryInitiator.AUTOMATIC), event.event)
        // Encoding the migrated event and decoding it again keeps it a TurnRetried.
        assertInstanceOf(EngineEvent.TurnRetried::class.java, EngineJournalJsonlCodec().decode(EngineJournalJsonlCodec().encode(listOf(event))).single().event)
    }

    @Test
    fun `a malformed event line is reported by its line in the file`() {
        val error = assertThrows(FailureException::class.java) {
            // toList forces the whole decode inside assertThrows.
            EngineJournalJsonlCodec().decode("{\"schemaVersion\":1}\n{not json\n").toList()
        }
        // Lines count from 1 and include the header, so the bad event line is 2.
        assertEquals("Invalid journal JSONL at line 2", error.message)
    }
}
