/*
 * Checks the rules chatUiState follows when it turns a chat projection, the shown draft, the
 * backend connection and send access into the chat screen's state. The helper state builds one
 * screen state from defaults that allow sending: a ready runtime, an empty queue, no error, a "hi"
 * draft, a connected backend and allowed access. Each assertion changes one of these inputs and
 * reads back the prompt phase, the send flag, the queue rows or the process error.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.account.SendBlockReason
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.frontend.chat.presentation.draft.EditorContent
import com.welterex.neo.frontend.chat.presentation.draft.state.SlotContent
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.state.ChatUiState
import com.welterex.neo.frontend.chat.presentation.state.EditorGeneration
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptPhase
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.queue.DispatchHold
import com.welterex.neo.plugin.engine.core.queue.MessageQueueState
import com.welterex.neo.plugin.engine.core.queue.QueuedMessage
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.ui.foundation.text.UiText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatUiStateRulesTest {
    /**
     * One queued message with the text "later", held by DispatchHold.AfterStop so it is not
     * dispatched. The phase test reuses it for both the busy case and the held case.
     */
    private val heldQueue = MessageQueueState(listOf(QueuedMessage(QueuedMessageId("q1"), Prompt.ofText("later"))), DispatchHold.AfterStop)

    private fun state(
        runtime: RuntimeState = RuntimeState.Ready,
        queue: MessageQueueState = MessageQueueState.Empty,
        error: ErrorUiState? = null,
        draft: Prompt? = Prompt.ofText("hi"),
        connection: BackendInstanceState = BackendInstanceState.Connected,
        access: SendAccessStatus = SendAccessStatus.Allowed,
    ): ChatUiState {
        // The runtime lives on the projection's nested chat, not on the projection, so it is set
        // through a copy of projection.chat after the queue and error are given.
        val projection = ChatProjection(queue = queue, error = error).let { it.copy(chat = it.chat.copy(runtime = runtime)) }
        // The other inputs stay fixed: chat "chat-1" on backend "stub", an unstarted draft slot,
        // no pending permissions, ASK mode, "stub" as the only connected backend, no tool path
        // resolution and no completion.
        return chatUiState(
            active = ActiveChatInput("chat-1", "stub"),
            projection = projection,
            shown = EditorContent(DraftSlot.Unstarted, SlotContent(prompt = draft), EditorGeneration.INITIAL),
            pendingPermissions = emptyMap(),
            permissionMode = PermissionMode.ASK,
            backendBar = BackendBarInput(emptyList(), null, setOf("stub"), connection, "stub"),
            toolPathResolver = { null },
            completion = null,
            access = access,
        )
    }

    @Test
    fun `a working turn reads busy even over a held queue, and a held queue waits for the user`() {
        // Busy outranks the hold. The same held queue reads Busy while a turn runs, Held once the
        // runtime is Ready, and the default empty queue reads Idle.
        assertEquals(PromptPhase.Busy, state(runtime = RuntimeState.Busy, queue = heldQueue).prompt.phase)
        assertEquals(PromptPhase.Held, state(queue = heldQueue).prompt.phase)
        // A queue row's preview is the queued prompt's text.
        assertEquals(listOf("later"), state(queue = heldQueue).queue.items.map { it.preview })
        assertEquals(PromptPhase.Idle, state().prompt.phase)
    }

    @Test
    fun `sending needs a connection, a live session, a draft and allowed access`() {
        // The default state can send, and each of the next lines breaks exactly one condition:
        // connection, runtime (Loading or SessionFailed), draft or access.
        assertTrue(state().prompt.canSend)
        assertFalse(state(connection = BackendInstanceState.Disconnected).prompt.canSend)
        assertFalse(state(runtime = RuntimeState.Loading).prompt.canSend)
        assertFalse(state(runtime = RuntimeState.SessionFailed("gone")).prompt.canSend)
        assertFalse(state(draft = null).prompt.canSend)

        // A blocked send also fills the process error, titled with the resource key for the
        // reason. For example, SIGNED_OUT gives "account.sendBlocked.signedOut".
        val blocked = state(access = SendAccessStatus.Blocked(SendBlockReason.SIGNED_OUT))
        assertFalse(blocked.prompt.canSend)
        assertEquals(UiText.Resource("account.sendBlocked.signedOut"), blocked.process.error?.title)
        // A chat error is shown in place of the access reason.
        val shown = ErrorUiState(UiText.Raw("turn failed"))
        assertEquals(shown, state(error = shown, access = SendAccessStatus.Blocked(SendBlockReason.SIGNED_OUT)).process.error)
    }
}
