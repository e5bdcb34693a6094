/*
 * History's live side against the stand-in agent started as a process: the status a listed chat
 * shows (working, waiting on the user, a notification not yet seen, cleared once the chat is
 * watched), and deleting a chat, which closes it and deletes its session at the agent.
 */
package com.welterex.neo.frontend.history

import com.welterex.neo.frontend.chat.chatSessionServiceOf
import com.welterex.neo.frontend.chat.memoryPreferences
import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.application.service.ChatStatusTracker
import com.welterex.neo.frontend.chat.application.service.DraftOwner
import com.welterex.neo.frontend.chat.application.usecase.DeleteChatUseCase
import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationButton
import com.welterex.neo.plugin.backend.registry.ListSessionsRequest
import com.welterex.neo.plugin.backend.backend
import com.welterex.neo.plugin.backend.registryOf
import com.welterex.neo.plugin.backend.stubAgentEntry
import com.welterex.neo.plugin.engine.api.host.allowDecision
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.ui.foundation.text.UiText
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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryChatsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own home and working
     * directory, scope, registry, preferences and service.
     */
    private val home: Path = Files.createTempDirectory("neo-stub-home")
    private val cwd: Path = Files.createTempDirectory("neo-cwd")
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others.
     * Dispatchers.Default runs the service's and the tracker's collectors off the test thread that
     * runBlocking holds.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The registry knows a single agent entry, registered under the name "stub" that both tests
     * pass to createNew and listSessions.
     */
    private val registry = registryOf(stubAgentEntry(home))
    private val preferences = memoryPreferences(scope)
    private val service = chatSessionServiceOf(scope, registry, preferences)

    @AfterEach
    fun close() = runBlocking {
        // The order of steps matters: every chat still open is closed through the service while
        // the registry is alive. Only then is the registry disposed and the scope cancelled, which
        // ends every coroutine started in it, including the tracker's.
        service.sessions().forEach { service.close(it.chatId) }
        registry.dispose()
        scope.cancel()
    }

    @Test
    fun `a listed chat shows its work, its wait for the user and an unseen notification until watched`(): Unit = runBlocking {
        // The timeout bounds every wait on a flow below. A status that never comes fails the test
        // with a TimeoutCancellationException instead of hanging the build.
        withTimeout(60.seconds) {
            val watched = MutableStateFlow(emptySet<ChatId>())
            // The tracker gets the watched set now, and watches the open sessions before the chat
            // exists. Every check below is a `first` on its statuses map, which suspends until a
            // map matching the predicate is emitted.
            val tracker = ChatStatusTracker(scope, watched)
            tracker.observe(service.openSessions)
            val chat = service.createNew("stub", cwd, PermissionMode.ASK, DraftOwner())
            // Sending is held back until the new chat reports Ready.
            tracker.statuses.first { it[chat.chatId]?.runtime == RuntimeState.Ready }

            chat.session.engine.send(Prompt.ofText("edit notes.txt hello"))
            tracker.statuses.first { it[chat.chatId]?.awaitingInput == true }
            // `single()` throws unless exactly one request is pending.
            val pending = chat.permissions.pending.first { it.isNotEmpty() }.values.single()
            // The request is answered with the option id of its allow decision. The `!!` fails the
            // test if the request offers no allow option.
            chat.permissions.answer(pending.request.toolCallId.value, pending.request.allowDecision()!!.optionId)

            // The notice and the runtime come from separate flows: wait until both show the finished turn.
            val finished = tracker.statuses.first {
                it[chat.chatId]?.unacknowledged is AgentNotification.TurnFinished && it[chat.chatId]?.runtime == RuntimeState.Ready
            }
            // Once the permission is answered and the turn is over, the chat no longer waits on
            // the user.
            assertEquals(false, finished.getValue(chat.chatId).awaitingInput)

            // Marking the chat watched is what clears its unacknowledged notification.
            watched.value = setOf(chat.chatId)
            tracker.statuses.first { it[chat.chatId]?.unacknowledged == null }
        }
    }

    @Test
    fun `deleting a chat closes it and deletes its session at the agent`() = runBlocking {
        withTimeout(60.seconds) {
            // BRAVE mode lets the turn run without a permission request, so nothing has to be
            // answered before it finishes.
            val chat = service.createNew("stub", cwd, PermissionMode.BRAVE, DraftOwner())
            // The backend session id is what the agent lists and what the delete use case removes.
            val sessionId = chat.configuration.backendSessionId
            // The journal size before sending is the offset handed to updates, so the wait below
            // starts from that point in the journal.
            val from = chat.session.journal.read().size.toLong()
            chat.session.engine.send(Prompt.ofText("hello"))
            // The listing is checked only after the turn has finished.
            chat.session.journal.updates(from).first { it.event.backend() is BackendEvent.TurnFinished }
            // Asks the registry for the "stub" sessions under cwd and keeps their ids. It is
            // called once before the delete and once after.
            suspend fun listed() = registry.listSessions("stub", ListSessionsRequest(setOf(cwd))).map { it.sessionId }
            assertTrue(sessionId in listed())

            // Only titles are collected. Any notification at all, such as one reporting a failed
            // delete, makes the last assertion fail.
            val notices = mutableListOf<UiText>()
            val notifications = object : WorkspaceNotificationPort {
                override fun notify(title: UiText, message: UiText, severity: NotificationSeverity, buttons: List<WorkspaceNotificationButton>) {
                    notices += title
                }
            }
            // The use case is invoked as a function with the backend name, the session id and the
            // chat id.
            DeleteChatUseCase(service, registry, notifications)("stub", sessionId, chat.chatId)
            // After the delete the service has no open chat left, so the chat was closed as well
            // as deleted.
            assertEquals(emptyList<ChatId>(), service.openSessions.value.map { it.chatId })
            assertTrue(sessionId !in listed())
            assertEquals(emptyList<UiText>(), notices)
        }
    }
}
