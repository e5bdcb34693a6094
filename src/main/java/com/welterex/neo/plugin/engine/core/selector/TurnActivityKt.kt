/*
 * Maps the runtime state and the tail of the elements to a TurnActivity. Cancelling and non-busy
 * states win first, then a trailing assistant message means streaming, and otherwise the trailing
 * tool calls decide.
 */
@file:JvmName("TurnActivityKt")

package com.welterex.neo.plugin.engine.core.selector

import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.RuntimeState

fun turnActivity(elements: List<ChatElement>, runtime: RuntimeState): TurnActivity {
    if (runtime == RuntimeState.Cancelling) return TurnActivity.Cancelling
    if (runtime != RuntimeState.Busy) return TurnActivity.Idle
    val last = elements.lastOrNull() ?: return TurnActivity.AwaitingResponse

    if (last is ChatElement.AssistantMessage) return TurnActivity.Streaming

    // Tool calls and thinking blocks at the end of the feed.
    val trailing = elements.takeLastWhile {
        it is ChatElement.ToolCall || it is ChatElement.Thinking
    }
    val tools = trailing.filterIsInstance<ChatElement.ToolCall>()
    if (tools.isEmpty()) return TurnActivity.AwaitingResponse

    // Any trailing tool call not yet COMPLETED or FAILED counts as running: tool(COMPLETED),
    // thinking, tool(other status) gives RunningTool.
    val running = tools.any {
        it.status != ToolCallStatus.COMPLETED && it.status != ToolCallStatus.FAILED
    }
    return if (running) TurnActivity.RunningTool else TurnActivity.AwaitingResponse
}
