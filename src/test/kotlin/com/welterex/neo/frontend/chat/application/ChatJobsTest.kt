/*
 * The chat's jobs through its session service, as the chat container joins it, against the stand-in
 * agent started as a process: permissions and forms answered in the chat, drafts, loading a stored
 * chat, the automatic retry after a failed turn, and the desktop notifications.
 */
package com.welterex.neo.frontend.chat.application

import com.welterex.neo.frontend.chat.chatSessionServiceOf
import com.welterex.neo.frontend.chat.memoryPreferences
import com.welterex.neo.frontend.chat.application.port.NotificationPort
import com.welterex.neo.frontend.chat.application.retry.AutoRetryController
import com.welterex.neo.frontend.chat.application.retry.RetryEvent
import com.welterex.neo.frontend.chat.application.retry.TurnErrorStatus
import com.welterex.neo.frontend.chat.application.service.ChatNotifier
import com.welterex.neo.frontend.chat.application.service.DraftOwner
import com.welterex.neo.frontend.chat.application.usecase.LoadChatUseCase
import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.domain.model.historyEntryKey
import com.welterex.neo.plugin.backend.backend
import com.welterex.neo.plugin.backend.registryOf
import com.welterex.neo.plugin.backend.stubAgentEntry
import com.welterex.neo.plugin.engine.api.host.allowDecision
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.RetryInitiator
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Every field is built fresh per test under JUnit's default per-method lifecycle: two temp
 * directories, a supervised scope on the default dispatcher, a registry from stubAgentEntry,
 * in-memory preferences and the session service that joins them. Initialisers run top to bottom,
 * so the service is built only after the registry and preferences it takes exist.
 */
class ChatJobsTest {
    /**
     * Only handed to stubAgentEntry; cwd is separate and is where each chat runs and where
     * notes.txt is read back.
     */
    private val home: Path = Files.createTempDirectory("neo-stub-home")
    private val cwd: Path = Files.createTempDirectory("neo-cwd")
    /**
     * The scope is shared by preferences, the service, the retry channel and the notifier, and it
     * is cancelled in close; a SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val registry = registryOf(stubAgentEntry(home))
    private val preferences = memoryPreferences(scope)
    private val service = chatSessionServiceOf(scope, registry, preferences)

    @AfterEach
    fun close() = runBlocking {
        // Sessions are closed first, then the registry is disposed, then the scope cancelled, so
        // each close runs while the registry and scope are still live.
        service.sessions().forEach { service.close(it.chatId) }
        registry.dispose()
        scope.cancel()
    }

    /**
     * A default argument is evaluated on each call, so every call without an owner passes a new
     * DraftOwner; ASK is the default mode, so permission requests wait for an answer.
     */
    private fun newChat(owner: DraftOwner = DraftOwner(), mode: PermissionMode = PermissionMode.ASK) =
        runBlocking { service.createNew("stub", cwd, mode, owner) }

    /**
     * Every wait is bounded by 30 seconds, so an event that never arrives fails the test with a
     * timeout instead of hanging it.
     */
    private fun <T> waitFor(block: suspend () -> T): T = runBlocking { withTimeout(30.seconds) { block() } }

    /**
     * Returns the journal size taken before the prompt is sent, e.g. 5 for a journal of five
     * entries, so the caller can read from that position and see only this turn's events.
     */
    private fun ManagedChatSession.send(text: String): Long = runBlocking {
        session.journal.read().size.toLong().also { session.engine.send(Prompt.ofText(text)) }
    }

    /**
     * Matches only updates from the given position onward, so an earlier turn's TurnFinished
     * cannot end the wait.
     */
    private fun ManagedChatSession.turnFinished(from: Long) = waitFor {
        session.journal.updates(from).first { it.event.backend() is BackendEvent.TurnFinished }
    }

    @Test
    fun `a permission request waits in the chat for the user, and brave mode answers it alone`() {
        val chat = newChat()
        val from = chat.send("edit notes.txt first line")
        // single() throws if more than one request is pending, so this also checks that exactly
        // one arrived.
        val pending = waitFor { chat.permissions.pending.first { it.isNotEmpty() } }.values.single()
        // The !! fails the test if the request offers no allow decision.
        chat.permissions.answer(pending.request.toolCallId.value, (pending.request.allowDecision()!!).optionId)
        chat.turnFinished(from)
        assertEquals("first line\n", Files.readString(cwd.resolve("notes.txt")))
        // Answering removes the request, so the pending map is empty again once the turn has
        // finished.
        assertEquals(emptyMap<String, Any>(), chat.permissions.pending.value)

        chat.permissions.selectMode(PermissionMode.BRAVE)
        // No answer is given here, so the turn can finish only if brave mode settles the request
        // alone.
        chat.turnFinished(chat.send("edit notes.txt second line"))
        assertEquals("first line\nsecond line\n", Files.readString(cwd.resolve("notes.txt")))
    }

    @Test
    fun `a form is answered in the chat and the agent reads the answer`() {
        val chat = newChat()
        val from = chat.send("ask Indent with: tabs or spaces?")
        waitFor { chat.elicitations.pending.first { it.isNotEmpty() } }
        // The option is only selected here; nothing goes back to the agent until submit.
        chat.elicitations.selectOption("spaces")
        chat.elicitations.submit()
        chat.turnFinished(from)
        // Reads from the turn's start and joins every assistant chunk's text, because the reply
        // can arrive split over several chunks.
        val answer = runBlocking { chat.session.journal.read(from) }
            .mapNotNull { (it.event.backend() as? BackendEvent.AssistantMessageChunk)?.text }.joinToString("")
        // The trailing lambda prints the whole reply if the check fails.
        assertTrue("You answered **spaces**" in answer) { answer }
    }

    @Test
    fun `an unused draft is reused by its owner, and drafts no one shows are closed`() {
        val owner = DraftOwner()
        val first = newChat(owner)
        // The owner's draft is still unused, so asking again returns the same instance rather than
        // a new chat.
        assertSame(first, newChat(owner))
        val other = newChat(DraftOwner())
        // Two drafts are open now; other was created later and is the newest.
        assertNotEquals(first.chatId, other.chatId)

        // The newest draft is the reusable one and stays; the other unshown draft is closed.
        runBlocking { service.closeDraftsOutside(emptySet()) }
        assertEquals(listOf(other.chatId), service.openSessions.value.map { it.chatId })
    }

    @Test
    fun `a stored chat is found open, or loaded with its history once closed`() {
        val chat = newChat()
        // The turn leaves a user message containing Stored chat that the reload is later checked
        // for.
        chat.turnFinished(chat.send("title Stored chat"))
        val sessionId = chat.configuration.backendSessionId
        val load = LoadChatUseCase(service)
        // While the chat is open, loading its backend session returns the open instance itself.
        assertSame(chat, runBlocking { load("stub", sessionId, cwd) })

        // Brave mode chosen in an open chat is remembered, and the loaded chat starts in it.
        service.rememberPermissionMode(chat.configuration, PermissionMode.BRAVE)
        runBlocking { service.close(chat.chatId) }
        val loaded = runBlocking { load("stub", sessionId, cwd) }!!
        assertEquals(PermissionMode.BRAVE, loaded.permissions.mode.value)
        // A reload is a new chat with a new id but the same backend session, and it is the only
        // open session.
        assertNotEquals(chat.chatId, loaded.chatId)
        assertEquals(sessionId, loaded.configuration.backendSessionId)
        assertEquals(listOf(loaded.chatId), service.openSessions.value.map { it.chatId })
        // Waits until the loaded journal holds a user message chunk mentioning Stored chat, which
        // shows the history came back with it.
        waitFor {
            loaded.session.journal.updates().first { (it.event.backend() as? BackendEvent.UserMessageChunk)?.segments?.toString()?.contains("Stored chat") == true }
        }
        // Once no chat of that session is open, brave mode is no longer remembered for it.
        runBlocking { service.close(loaded.chatId) }
        service.forgetPermissionMode("stub", sessionId)
        // The remember call comes after the forget, so the ASK read below shows that remembering
        // for a session with no open chat does not persist.
        service.rememberPermissionMode(loaded.configuration, PermissionMode.BRAVE)
        assertEquals(PermissionMode.ASK, preferences.permissionModeOf(loaded.configuration.historyEntryKey))
    }

    @Test
    fun `a failed turn counts down and is retried, a success restarts the ladder, and a used-up ladder gives up`() = runBlocking {
        val chat = newChat()
        // A ladder with one slot of 1 second: one automatic retry is allowed before a failure is
        // terminal.
        val retry = AutoRetryController(backoffSeconds = listOf(1))
        // produceIn turns the event flow into a channel, so the test can receive events one by one
        // in order.
        val events = retry.events(chat.session, flowOf(false)).produceIn(scope)
        // Events that do not match are received and dropped, and the whole search is bounded by 30
        // seconds.
        suspend fun next(match: (RetryEvent) -> Boolean): RetryEvent = withTimeout(30.seconds) {
            var event = events.receive()
            while (!match(event)) event = events.receive()
            event
        }
        // Builds a predicate for Status events whose status passes the check; the status may be
        // null, so status { it == null } matches a cleared status.
        fun status(of: (TurnErrorStatus?) -> Boolean) = { event: RetryEvent -> event is RetryEvent.Status && of(event.status) }

        chat.send("fail once")
        next(status { it is TurnErrorStatus.Counting })
        // The controller only announces the attempt; the test performs the retry itself below.
        assertEquals(RetryEvent.FireAttempt(RetryInitiator.AUTOMATIC), next { it is RetryEvent.FireAttempt })
        // The journal size is taken before the retry, so turnFinished waits for the retried turn
        // and not the failed one.
        val from = chat.session.journal.read().size.toLong()
        chat.session.engine.retry(RetryInitiator.AUTOMATIC)
        chat.turnFinished(from)
        // A null status after the successful retry shows the error was cleared.
        next(status { it == null })

        // After the success the one backoff slot is free again; left unretried, the next failure
        // finds it used and is terminal, retryable by hand.
        chat.send("fail twice")
        next(status { it is TurnErrorStatus.Counting })
        next { it is RetryEvent.FireAttempt }
        chat.send("fail thrice")
        val terminal = (next(status { it is TurnErrorStatus.Terminal }) as RetryEvent.Status).status as TurnErrorStatus.Terminal
        assertEquals(false, terminal.permanent)
        // The producer runs in the class scope rather than in runBlocking's, so it is cancelled
        // explicitly here.
        events.cancel()
    }

    @Test
    fun `the user is notified when a chat in the background needs input and when its turn ends, not when it is in front`() {
        // notify and withdraw may be called from the notifier's coroutines on other threads while
        // the test reads, hence a thread-safe list.
        val shown = CopyOnWriteArrayList<String>()
        var inFront = false
        // Each notification is recorded as its class name, project and title, and each withdraw as
        // the word withdraw, so the order of calls can be compared as strings.
        val port = object : NotificationPort {
            override fun notify(notification: AgentNotification, projectName: String, chatTitle: String?, onNavigate: () -> Unit) {
                shown += "${notification::class.simpleName} $projectName: $chatTitle"
            }
            override fun withdraw(chatId: ChatId) { shown += "withdraw" }
            override fun bounceAppIcon() = Unit
            override fun markAppIcon(attentionWorthy: Boolean) = Unit
        }
        // demo and the Notes lambda show up in the expected entries as project and title; the
        // third lambda reads the inFront flag the test flips later.
        val notifier = ChatNotifier(scope, port, "demo", { "Notes" }, { inFront }, {}, {})
        // Observation starts before the chat is created, so the chat reaches the notifier as a
        // change of openSessions.
        notifier.observe(service.openSessions)
        val chat = newChat()
        // The notifier takes up a chat when the open sessions change; give it that moment.
        Thread.sleep(500)
        val from = chat.send("edit notes.txt a line")
        val pending = waitFor { chat.permissions.pending.first { it.isNotEmpty() } }.values.single()
        chat.permissions.answer(pending.request.toolCallId.value, pending.request.allowDecision()!!.optionId)
        chat.turnFinished(from)
        // Polls every 20 ms for up to 15 seconds without throwing, so a shortfall is reported by
        // the assertion below with the entries seen.
        runBlocking { withTimeoutOrNull(15.seconds) { while (shown.size < 3) delay(20) } }
        // The permission request gives InputRequired, answering it withdraws that notice, and the
        // end of the turn gives TurnFinished.
        assertEquals(listOf("InputRequired demo: Notes", "withdraw", "TurnFinished demo: Notes"), shown.toList())

        inFront = true
        chat.turnFinished(chat.send("hello again"))
        // Gives any late notification time to arrive before checking that none was added for the
        // chat in front.
        Thread.sleep(300)
        assertEquals(3, shown.size)
    }
}
