/*
 * The chat window's runtime jobs against the stand-in agent started as a process, joined as the
 * program joins them: the session service opens the chat, the runtime binding activates it, and
 * its projector drives the engine and projects the journal for the chat screen.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.chatSessionServiceOf
import com.welterex.neo.frontend.chat.memoryPreferences
import com.welterex.neo.frontend.chat.application.retry.TurnErrorStatus
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.presentation.mapper.chatContentUiState
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.viewmodel.AgentContextViewModel
import com.welterex.neo.plugin.backend.registryOf
import com.welterex.neo.plugin.backend.stubAgentEntry
import com.welterex.neo.plugin.engine.api.host.allowDecision
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.queue.SendOutcome
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test runs the stub agent from the registry with a temporary home and a temporary working
 * directory. The session service, the runtime binding, the preferences and every job they start
 * share the one supervisor scope.
 */
class ChatRuntimeJobsTest {
    private val home: Path = Files.createTempDirectory("neo-stub-home")
    private val cwd: Path = Files.createTempDirectory("neo-cwd")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val registry = registryOf(stubAgentEntry(home))
    private val preferences = memoryPreferences(scope)
    private val service = chatSessionServiceOf(scope, registry, preferences)
    /**
     * The binding watches the service's open sessions and gets two flags fixed to true, plus a
     * lambda that always answers ASK for the permission mode.
     */
    private val binding = ChatRuntimeBinding(scope, service.openSessions, MutableStateFlow(true), MutableStateFlow(true)) {
        PermissionMode.ASK
    }

    @AfterEach
    fun close() = runBlocking {
        binding.dispose()
        service.sessions().forEach { service.close(it.chatId) }
        registry.dispose()
        scope.cancel()
    }

    /**
     * Every wait runs under a 30-second timeout, so a flow that never reaches the wanted value
     * fails the test instead of hanging it.
     */
    private fun <T> waitFor(block: suspend () -> T): T = runBlocking { withTimeout(30.seconds) { block() } }

    private fun start(): ChatRuntime =
        binding.activateUnstarted(runBlocking { service.createNew("stub", cwd, PermissionMode.ASK, binding.draftOwner) })

    /** Sends [text] once the chat takes messages, then waits until the turn with [replies] answers is over. */
    private fun ChatRuntime.turn(text: String, replies: Int = 1): ChatProjection {
        // The chat must be idle, so enqueue has to return Dispatched. A Queued result would mean a
        // turn was still running.
        assertInstanceOf(SendOutcome.Dispatched::class.java, runBlocking { chat.enqueue(Prompt.ofText(text)) })
        return settled(replies)
    }

    /**
     * Waits for a Ready projection with exactly `replies` assistant messages. Before the turn
     * starts the chat is also Ready, but with zero replies, so counting keeps the wait from
     * matching too early.
     */
    private fun ChatRuntime.settled(replies: Int) = waitFor {
        chat.projection.first { projection ->
            projection.chat.runtime == RuntimeState.Ready &&
                projection.chat.elements.count { it is ChatElement.AssistantMessage } == replies
        }
    }

    private fun ChatProjection.rows(interactions: PendingInteractions = PendingInteractions()) =
        chatContentUiState(chat.elements, chat.runtime, interactions.permissions, { null }, errorStatus, chat.turnUsage)

    @Test
    fun `a sent prompt is streamed into the chat rows, and the draft becomes the started chat`() {
        val runtime = start()
        val projection = runtime.turn("hello there")

        val rows = projection.rows().rows
        assertEquals("hello there", (rows.first() as ChatRowUiState.UserMessage).text)
        assertTrue(rows.filterIsInstance<ChatRowUiState.AssistantMessage>().single().text.isNotBlank())
        assertTrue(projection.chat.isStarted)
        // After the first turn, the draft store's editable slot is keyed by this runtime's chat
        // id, which shows the draft now belongs to the started chat.
        assertEquals(runtime.chatId, binding.draftStore.editableSlot(runtime.chatId)?.chatId)
    }

    @Test
    fun `a permission request waits in the pending interactions until it is answered`() {
        // With no runtime at all, pendingInteractions emits an empty PendingInteractions.
        assertEquals(PendingInteractions(), runBlocking { (null as ChatRuntime?).pendingInteractions().first() })
        val runtime = start()
        // This prompt leads to a permission request, as the wait below shows. Its enqueue result
        // is not checked.
        runBlocking { runtime.chat.enqueue(Prompt.ofText("edit notes.txt first line")) }
        val interactions = waitFor { runtime.pendingInteractions().first { it.permissions.isNotEmpty() } }
        val pending = interactions.permissions.values.single()
        // When the same interactions are passed to rows, the pending permission appears there as
        // one entry.
        assertEquals(1, runtime.chat.projection.value.rows(interactions).pendingPermissions.size)

        // Answers using the request's tool call id and the option id of its allow decision. The !!
        // fails the test if the request offers no allow option.
        runtime.answerPermission(pending.request.toolCallId.value, pending.request.allowDecision()!!.optionId)
        waitFor { runtime.pendingInteractions().first { it.permissions.isEmpty() } }
        runtime.settled(replies = 1)
        // The tool only ran after it was allowed, and it left "first line\n" in notes.txt under
        // cwd.
        assertEquals("first line\n", Files.readString(cwd.resolve("notes.txt")))
    }

    @Test
    fun `an earlier message is edited and sent again in its place`() {
        val runtime = start()
        val first = runtime.turn("first question")
        val key = first.chat.elements.filterIsInstance<ChatElement.UserMessage>().single().id

        runtime.chat.beginEdit(key)
        assertTrue(runtime.chat.isEditing())
        // The wait matches only when the user rows are exactly ["second question"] and the last
        // element is an assistant reply. This proves the edit replaced the first message instead
        // of adding a new one, and that the edit mode ended.
        runBlocking { runtime.chat.commitEditAndSend(Prompt.ofText("second question")) }
        val edited = waitFor {
            runtime.chat.projection.first { projection ->
                projection.chat.runtime == RuntimeState.Ready &&
                    projection.rows().rows.filterIsInstance<ChatRowUiState.UserMessage>().map { it.text } == listOf("second question") &&
                    projection.chat.elements.last() is ChatElement.AssistantMessage
            }
        }
        assertEquals(null, edited.error)
        assertFalse(runtime.chat.isEditing())
    }

    @Test
    fun `a failed turn shows its retry countdown, and retrying now answers it`() {
        val runtime = start()
        // With this prompt the first turn fails, and the projection's error status moves to a
        // retry countdown (Counting).
        runBlocking { runtime.chat.enqueue(Prompt.ofText("fail once")) }
        waitFor { runtime.chat.projection.first { it.errorStatus is TurnErrorStatus.Counting } }

        // retryNow skips the countdown. The answered turn clears errorStatus, and its rows show no
        // turn status.
        runtime.chat.retryNow()
        val answered = waitFor {
            runtime.chat.projection.first { projection ->
                projection.errorStatus == null && projection.chat.runtime == RuntimeState.Ready &&
                    projection.chat.elements.lastOrNull() is ChatElement.AssistantMessage
            }
        }
        assertEquals(null, answered.rows().turnStatus)
    }

    @Test
    fun `a prompt sent during a turn waits in the queue, a stop holds it, and resuming sends it`() {
        val runtime = start()
        val projection = runtime.chat.projection
        runBlocking { runtime.chat.enqueue(Prompt.ofText("stream 1000")) }
        // Once the first turn reports working, a second enqueue returns Queued instead of
        // Dispatched, and its text appears as the only queue item.
        waitFor { projection.first { it.chat.runtime.isWorking } }
        assertInstanceOf(SendOutcome.Queued::class.java, runBlocking { runtime.chat.enqueue(Prompt.ofText("after the stream")) })
        waitFor { projection.first { it.queue.items.map { item -> item.text } == listOf("after the stream") } }

        // Stopping the turn leaves the queued prompt held, not sent, until resumeQueue lifts the
        // hold.
        runtime.chat.cancel()
        waitFor { projection.first { it.chat.runtime == RuntimeState.Ready && isQueueHeld(it) } }
        runtime.chat.resumeQueue()
        val sent = waitFor {
            projection.first {
                // After resuming, the queue is empty and the queued text is the last user row,
                // followed by an assistant reply.
                it.queue.isEmpty && it.chat.runtime == RuntimeState.Ready &&
                    it.rows().rows.filterIsInstance<ChatRowUiState.UserMessage>().lastOrNull()?.text == "after the stream" &&
                    it.chat.elements.last() is ChatElement.AssistantMessage
            }
        }
        assertFalse(isQueueHeld(sent))
    }

    @Test
    fun `a chat without inventories, as a replay, shows its agent context as not supported instead of loading`() {
        val m = runBlocking { service.createNew("stub", cwd, PermissionMode.ASK, binding.draftOwner) }
        // The session is activated through a ManagedChatSession rebuilt from only its
        // configuration, session, permissions, elicitations and model setup, so no inventories
        // reach the binding.
        binding.activate(ManagedChatSession(m.configuration, m.session, m.permissions, m.elicitations, m.modelSetup))
        // Waits for the MCP inventory to leave Loading. Both the MCP and skills inventories then
        // read NotSupported.
        val state = waitFor { AgentContextViewModel(scope, binding).state.first { it.mcp != InventoryState.Loading } }
        assertEquals(InventoryState.NotSupported, state.mcp)
        assertEquals(InventoryState.NotSupported, state.skills)
    }
}
