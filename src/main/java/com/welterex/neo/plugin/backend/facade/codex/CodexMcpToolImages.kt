/*
 * On each stored engine event, rewrites the image content of at most one tool-call element in the
 * chat list.
 */
package com.welterex.neo.plugin.backend.facade.codex

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementTransform
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/**
 * On a tool call's start or update carrying raw output, replaces the [ToolContent.Image] blocks of the
 * latest matching [ChatElement.ToolCall] with the images found in that raw output.
 */
object CodexMcpToolImages : ChatElementTransform {

    override fun transform(elements: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement> {
        // Only tool-call start and update events that come from the backend are handled; every
        // other event returns the list untouched.
        val (toolCallId, rawOutput) =
            when (val backendEvent = (event.event as? EngineEvent.FromBackend)?.event) {
                is BackendEvent.ToolCallStarted -> backendEvent.toolCallId to backendEvent.rawOutput
                is BackendEvent.ToolCallUpdated -> backendEvent.toolCallId to backendEvent.rawOutput
                else -> return elements
            }
        if (rawOutput == null) return elements
        // Picks the most recent call with this id. When there is none, the index is -1, getOrNull
        // turns it into null, and the list is returned unchanged.
        val index =
            elements.indexOfLast { it is ChatElement.ToolCall && it.toolCallId == toolCallId }
        val call = elements.getOrNull(index) as? ChatElement.ToolCall ?: return elements
        // Non-image blocks keep their order and the raw output's images are appended. For example,
        // [Text, ImageA] with raw images [ImageB] becomes [Text, ImageB].
        val content = call.content.filterNot { it is ToolContent.Image } + rawOutput.resultImages()
        // When the content list is unchanged, the original list instance is returned; otherwise
        // only the element at that index is replaced.
        return if (content == call.content) elements else elements.set(index, call.copy(content = content))
    }
}
