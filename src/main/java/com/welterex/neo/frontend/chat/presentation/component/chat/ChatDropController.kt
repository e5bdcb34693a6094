/*
 * Tracks whether a drag is hovering over the chat area and relays drag start, end and drop to the
 * prompt controller's drop target. One private setter updates the local overlay flag and notifies
 * the prompt together, so the two never drift apart.
 */
package com.welterex.neo.frontend.chat.presentation.component.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptController

/** Whole-chat drop surface that forwards drops to the prompt's drop target. */
@Stable
class ChatDropController internal constructor(
    private val prompt: PromptController,
) {
    /**
     * Compose snapshot state, so composables reading overlayVisible recompose when a drag starts
     * or ends.
     */
    private var draggingOverChat by mutableStateOf(false)

    val overlayVisible: Boolean get() = draggingOverChat

    fun acceptsDrag(event: DragAndDropEvent): Boolean =
        prompt.dropTarget.acceptsDragEvent(event)

    val dropTarget: DragAndDropTarget = object : DragAndDropTarget {
        override fun onStarted(event: DragAndDropEvent) {
            setDragging(true)
        }

        override fun onEnded(event: DragAndDropEvent) {
            setDragging(false)
        }

        override fun onDrop(event: DragAndDropEvent): Boolean {
            // Cleared before the drop is forwarded, so the flag resets whatever the prompt
            // returns; that return value becomes this target's drop result.
            setDragging(false)
            return prompt.dropTarget.dropEventAtEnd(event)
        }
    }

    private fun setDragging(value: Boolean) {
        draggingOverChat = value
        prompt.dropTarget.onChatDragChange(value)
    }
}

/**
 * Keyed on prompt, so a new controller is built only when a different prompt controller is passed.
 */
@Composable
fun rememberChatDropController(prompt: PromptController): ChatDropController =
    remember(prompt) { ChatDropController(prompt) }
