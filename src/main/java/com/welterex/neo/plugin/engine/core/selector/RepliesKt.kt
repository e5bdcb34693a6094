/*
 * Walks the elements once, remembering the latest assistant message since the last user turn. The
 * runtime state then decides whether that trailing reply is settled, typing or neither.
 */
@file:JvmName("RepliesKt")

package com.welterex.neo.plugin.engine.core.selector

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.RuntimeState

/**
 * The settled and typing replies of a projected [elements] list.
 *
 * A reply is **settled** once a later user turn followed it. A trailing reply that is not
 * settled is the live one: typing while the session is busy, settled once the session is
 * ready, cancelling or failed, and neither while it is loading.
 */
fun replies(elements: List<ChatElement>, runtime: RuntimeState): Replies {
    val settled = mutableSetOf<String>()
    var live: ChatElement.AssistantMessage? = null

    for (element in elements) {
        when (element) {
            is ChatElement.UserMessage -> {
                // A user turn settles the pending reply: assistant a1, user, assistant a2 settles
                // a1 and leaves a2 live.
                live?.let { settled += it.id }
                live = null
            }
            is ChatElement.AssistantMessage -> live = element
            is ChatElement.ToolCall,
            is ChatElement.SubagentRun,
            is ChatElement.WorkflowRun,
            is ChatElement.Thinking,
            is ChatElement.AsyncTask,
            -> Unit
        }
    }

    // With no assistant message after the last user turn, only earlier settled ids are returned,
    // whatever the runtime state.
    val current = live ?: return Replies(settled)
    return when (runtime) {
        RuntimeState.Ready, RuntimeState.Cancelling, is RuntimeState.SessionFailed ->
            Replies(settled = settled + current.id)
        RuntimeState.Busy -> Replies(settled = settled, typing = current.id)
        RuntimeState.Loading -> Replies(settled = settled)
    }
}
