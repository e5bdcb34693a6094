/*
 * The jobs of the engine and its ACP backend, each run against the stand-in agent started as a process.
 */
package com.welterex.neo.plugin.backend

import com.welterex.neo.plugin.backend.registry.ListSessionsRequest
import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.host.allowDecision
import com.welterex.neo.plugin.engine.api.host.denyDecision
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.StopReason
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatStateReducer
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.RetryInitiator
import com.welterex.neo.plugin.engine.core.ThinkingLevelSelection
import com.welterex.neo.plugin.engine.core.diffsession.FileDiff
import com.welterex.neo.plugin.engine.core.edit.EditOutcome
import com.welterex.neo.plugin.engine.core.edit.EditRejectReason
import com.welterex.neo.plugin.engine.core.diffsession.diffSession
import com.welterex.neo.plugin.engine.core.edits.EditSignal
import com.welterex.neo.plugin.engine.core.edits.editSignals
import com.welterex.neo.plugin.engine.core.project
import com.welterex.neo.plugin.engine.core.queue.SendOutcome
import com.welterex.neo.plugin.engine.core.replay.ReplayChatSession
import com.welterex.neo.plugin.engine.serialization.EngineJournalJsonlCodec
import com.welterex.neo.plugin.engine.serialization.JournalOrigin
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test opens its own StubAgentChat inside use, so its session and registry are disposed and
 * its temporary folders deleted even when an assertion fails. Prompts such as stream, edit, ask
 * and title drive the agent process, and the expected texts are its answers.
 */
class AgentJobsTest {
    @Test
    fun `a prompt streams its answer and ends the turn with stop reason and token counts`() {
        StubAgentChat().use { chat ->
            val finished = chat.turn("Hello stand-in, count my words")
            assertEquals(StopReason.END_TURN, finished.stopReason)
            // tokens is nullable, so !! fails the test when the turn reports none.
            assertTrue(finished.tokens!!.input.value > 0 && finished.tokens!!.output.value > 0)
            // The prompt has six words; the supplier prints the answer when the check fails.
            assertTrue("You wrote 6 word(s)" in chat.answer()) { chat.answer() }
            // More than one chunk shows the answer was streamed rather than sent whole.
            assertTrue(runBlocking { chat.session.journal.read() }.count { it.event.backend() is BackendEvent.AssistantMessageChunk } > 1)
            // await searches from sequence 0 and then follows updates, so a UsageUpdated
            // journalled before or after the turn's end satisfies it either way.
            chat.await { it.backend() is BackendEvent.UsageUpdated }
        }
    }

    @Test
    fun `a running turn is cancelled`() {
        StubAgentChat().use { chat ->
            val from = chat.next()
            runBlocking { chat.session.engine.send(Prompt.ofText("stream 500")) }
            // The cancel is sent only after a chunk has arrived, so it meets a running turn.
            chat.await(from) { it.backend() is BackendEvent.AssistantMessageChunk }
            runBlocking { chat.session.engine.cancel() }
            val finished = chat.await(from) { it.backend() is BackendEvent.TurnFinished }.event.backend() as BackendEvent.TurnFinished
            assertEquals(StopReason.CANCELLED, finished.stopReason)
            // The last part never arrived, so the turn ended early.
            assertFalse("Part 500 of 500" in chat.answer(from))
        }
    }

    @Test
    fun `a permission request is answered with allow and with reject`() {
        StubAgentChat().use { chat ->
            chat.host.permission = { it.allowDecision()!! }
            chat.turn("edit notes.txt first line")
            assertEquals("first line\n", Files.readString(chat.cwd.resolve("notes.txt")))
            chat.host.permission = { it.denyDecision() }
            val from = chat.next()
            chat.turn("edit notes.txt second line")
            // After the reject, the file still holds only the first line.
            assertEquals("first line\n", Files.readString(chat.cwd.resolve("notes.txt")))
            assertTrue("You rejected the edit" in chat.answer(from))
            // ScriptedHost recorded one request for each edit turn.
            assertEquals(2, chat.host.asked.size)
        }
    }

    @Test
    fun `an elicitation form is answered`() {
        StubAgentChat().use { chat ->
            chat.host.form = { request -> ElicitationAnswer.Accepted(mapOf(request.fields.single().id to ElicitationPick.Single("spaces"))) }
            chat.turn("ask Indent with: tabs or spaces?")
            assertTrue("You answered **spaces**" in chat.answer()) { chat.answer() }
        }
    }

    @Test
    fun `a tool call carrying a diff reaches the edit signals and the diff session`() {
        StubAgentChat().use { chat ->
            chat.host.permission = { it.allowDecision()!! }
            chat.turn("edit src/a.txt hello")
            val file = chat.cwd.resolve("src/a.txt").toString()
            runBlocking {
                withTimeout(10.seconds) {
                    // Both flows are derived from the journal; first waits for the matching value
                    // under the 10-second timeout. The sink signal names the file by its absolute
                    // path.
                    assertEquals(EditSignal.ToSink(setOf(file)), chat.session.journal.editSignals().first { it is EditSignal.ToSink })
                    // The file did not exist before the edit, so its diff is Created.
                    assertInstanceOf(FileDiff.Created::class.java, chat.session.journal.diffSession().first { file in it.files }.files[file])
                }
            }
        }
    }

    @Test
    fun `model, mode and thinking level are selected and applied at the next turn`() {
        StubAgentChat().use { chat ->
                runBlocking { withTimeout(10.seconds) { chat.session.journal.project(ChatStateReducer()).first { it.thinkingLevel is ThinkingLevelSelection.Catalog } } }
            runBlocking {
                // The choices take effect only with the next prompt; the expected answer below
                // names all three.
                chat.session.engine.selectModel(ModelId("stub-large"))
                chat.session.engine.selectMode(AgentModeId("edit"))
                chat.session.engine.selectThinkingLevel(ThinkingLevelId("high"))
            }
            val from = chat.next()
            chat.turn("Which settings?")
            assertTrue("_Stub Large, edit mode, thinking high._" in chat.answer(from)) { chat.answer(from) }
            // The state after the turn still shows the selected level.
            assertEquals(ThinkingLevelId("high"), (chat.state().thinkingLevel as ThinkingLevelSelection.Catalog).currentId)
        }
    }

    @Test
    fun `a message queued during a turn follows it, and a failed turn is retried`() {
        StubAgentChat().use { chat ->
            val from = chat.next()
            runBlocking {
                // Nothing runs yet, so stream 20 is dispatched; the second send arrives while that
                // turn runs and is queued.
                assertInstanceOf(SendOutcome.Dispatched::class.java, chat.session.engine.send(Prompt.ofText("stream 20")))
                assertInstanceOf(SendOutcome.Queued::class.java, chat.session.engine.send(Prompt.ofText("queued one")))
            }
            // Finds the queued prompt's own user message among the events after from.
            val queued = chat.await(from) { it is EngineEvent.UserMessageAdded && it.prompt.text == "queued one" }
            // Searching from the queued message's sequence skips the first turn's end and waits
            // for the queued turn's end.
            chat.await(queued.sequence) { it.backend() is BackendEvent.TurnFinished }
            runBlocking { chat.session.engine.send(Prompt.ofText("fail on purpose")) }
            // The failing prompt ends in TurnFailed, not TurnFinished.
            val failed = chat.await(queued.sequence) { it is EngineEvent.TurnFailed }
            runBlocking { chat.session.engine.retry(RetryInitiator.USER) }
            // The search starts after the failure, so the earlier finished turns do not match.
            val retried = chat.await(failed.sequence) { it.backend() is BackendEvent.TurnFinished }.event.backend() as BackendEvent.TurnFinished
            assertEquals(StopReason.END_TURN, retried.stopReason)
            // The agent's answer to the retried turn mentions the earlier failure.
            assertTrue("failed once before" in chat.answer(failed.sequence))
        }
    }

    @Test
    fun `an earlier message is edited, and only a user message can be`() {
        StubAgentChat().use { chat ->
            chat.turn("first words")
            val first = runBlocking { chat.session.journal.read() }.first { it.event is EngineEvent.UserMessageAdded }
            // The event after the user message is not a user message, so editing it is rejected as
            // UnknownSequence.
            assertEquals(EditOutcome.Rejected(EditRejectReason.UnknownSequence), runBlocking { chat.session.engine.edit(first.sequence + 1, Prompt.ofText("x")) })
            // The loop below tries the edit up to 50 times, 100 ms apart. A TurnRunning rejection
            // sleeps and yields false, any other outcome stops the search, and if all 50 are
            // TurnRunning, first throws NoSuchElementException.
            val from = chat.next()
            // The turn's end is journalled just before the engine settles: an edit that comes first is refused as running.
            val outcome = (1..50).asSequence()
                .map { runBlocking { chat.session.engine.edit(first.sequence, Prompt.ofText("changed words")) } }
                .first { it != EditOutcome.Rejected(EditRejectReason.TurnRunning) || run { Thread.sleep(100); false } }
            assertEquals(EditOutcome.Accepted, outcome)
            // The edit starts a new turn, whose end is awaited from the sequence taken before it.
            chat.await(from) { it.backend() is BackendEvent.TurnFinished }
            val users = chat.state().elements.filterIsInstance<ChatElement.UserMessage>()
            // Only the edited text is left among the user messages; the original is replaced.
            assertEquals(listOf("changed words"), users.map { it.segments.joinToString("") { s -> s.text } })
        }
    }

    @Test
    fun `the agent's sessions are listed and deleted`() {
        StubAgentChat().use { chat ->
            chat.turn("title Listed chat")
            val request = ListSessionsRequest(setOf(chat.cwd))
            // Listing by the chat's working folder gives exactly one session.
            val listed = runBlocking { chat.registry.listSessions("stub", request) }.single()
            assertEquals("Listed chat", listed.title)
            // The listed id matches the live backend's session id; the cast requires the engine to
            // be a DefaultEngine.
            assertEquals(chat.session.engine.let { (it as com.welterex.neo.plugin.engine.core.DefaultEngine).backend.sessionId }, listed.sessionId)
            runBlocking { chat.registry.deleteSession("stub", listed.sessionId.value) }
            // After the delete, the same listing is empty.
            assertEquals(emptyList<Any>(), runBlocking { chat.registry.listSessions("stub", request) })
        }
    }

    @Test
    fun `the chat is written as a journal file, read back and replayed`() {
        StubAgentChat().use { chat ->
            chat.host.permission = { it.allowDecision()!! }
            chat.turn("edit b.txt journal line")
            val file = chat.cwd.resolve("chat.jsonl")
            // The whole journal is written with an origin holding the agent's id and display name.
            Files.newBufferedWriter(file).use { EngineJournalJsonlCodec().encodeTo(it, runBlocking { chat.session.journal.read() }, JournalOrigin("stub", "Stand-in agent")) }
            // toList runs inside use, so all events are read before the reader closes.
            val decoded = Files.newBufferedReader(file).use { reader -> EngineJournalJsonlCodec().decodeWithOrigin(reader).let { it.origin to it.events.toList() } }
            assertEquals(JournalOrigin("stub", "Stand-in agent"), decoded.first)
            val replay = ReplayChatSession.buildReplaySession(decoded.second.asSequence())
            // The replayed journal folds to the same elements as the live chat.
            val replayed = ChatStateReducer().let { reducer -> runBlocking { replay.journal.read() }.fold(reducer.initialState, reducer::fold) }
            assertEquals(chat.state().elements, replayed.elements)
            // The replay keeps the tool call of the edit turn.
            assertTrue(replayed.elements.any { it is ChatElement.ToolCall })
            // The chat screen folds the journal's updates, which serve the stored events.
            assertEquals(runBlocking { replay.journal.read() }, runBlocking { replay.journal.updates().toList() })
        }
    }

    @Test
    fun `native config entries are listed, added and removed over the extension methods`() {
        StubAgentChat().use { chat ->
            val backend = (chat.session.engine as com.welterex.neo.plugin.engine.core.DefaultEngine).backend
            // Each call lists the rules anew; the cast fails if the result is not a Listing.
            val rules = { runBlocking { backend.manageNativeConfig(NativeConfigRequest.ListItems(NativeConfigDomain.Rules)) as NativeConfigResult.Listing }.items }
            assertEquals(emptyList<Any>(), rules())
            // Adding a rule named style to the project layer returns Changed with the new item.
            val added = runBlocking { backend.manageNativeConfig(NativeConfigRequest.AddRule(ConfigLayer.Project, "style", "Use tabs.")) }
            val item = (added as NativeConfigResult.Changed).item!!
            assertEquals(listOf(item.id), rules().map { it.id })
            runBlocking { backend.manageNativeConfig(NativeConfigRequest.Remove(NativeConfigDomain.Rules, item.id)) }
            // Removing by the item's id leaves the list empty again.
            assertEquals(emptyList<Any>(), rules())
        }
    }
}
