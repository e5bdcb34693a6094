/*
 * The chat projector's read model: the reduced chat state plus the view-side slices the projector
 * keeps beside it (queue, model setup, shown error and retry status), and the flags derived from
 * them.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.application.retry.TurnErrorStatus
import com.welterex.neo.frontend.chat.domain.model.ModelSetupState
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.core.ChatState
import com.welterex.neo.plugin.engine.core.ChatStateReducer
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.queue.DispatchHold
import com.welterex.neo.plugin.engine.core.queue.MessageQueueState
import com.welterex.neo.ui.foundation.text.UiText

data class ChatProjection(
    val chat: ChatState = ChatStateReducer().initialState,
    val modelSetupNeeded: ModelSetupState = ModelSetupState.Settled,
    val queue: MessageQueueState = MessageQueueState.Empty,
    val error: ErrorUiState? = null,
    val errorStatus: TurnErrorStatus? = null,
) {
    /** How many native-config changes of [domain] the chat has seen; bumps trigger reloads. */
    fun revisionOf(domain: NativeConfigDomain): Int = chat.nativeConfigChanges[domain] ?: 0
}

/** A loaded, live session takes messages; the engine queues them while a turn runs. */
val ChatProjection.acceptsMessages: Boolean
    get() = chat.runtime != RuntimeState.Loading && !chat.runtime.isFailure

/** The queue holds messages back after a stop or a failure until the user resumes it. */
fun isQueueHeld(projection: ChatProjection): Boolean =
    !projection.queue.isEmpty && projection.queue.hold != DispatchHold.None

/** The chat's model setup is still pending, so the model picker reads as loading. */
fun isModelSettling(projection: ChatProjection): Boolean =
    projection.modelSetupNeeded == ModelSetupState.Pending

/** Shown when the engine reports the session dead. */
internal val SESSION_ENDED_ERROR: UiText = UiText.Resource("chat.title.sessionEnded")
