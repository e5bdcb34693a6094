/*
 * Turns file drags over the chat composer into prompt attachments and exposes two Compose state
 * flags for hover highlighting. Hover state arrives from two sides: onChatDragChange covers the
 * whole chat surface, while fieldTarget or trackDragPointer covers the prompt field and also moves
 * the caret under the pointer. Native AWT pointer locations are multiplied by the density recorded
 * in onFieldPositioned and offset by the field's stored root bounds, so onFieldPositioned must run
 * before caret tracking has any effect. Drops resolve the transferable through the use case; an
 * empty result returns false, otherwise the drop component is reported and the receiver attaches
 * the files at the caret or at the end.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.frontend.chat.application.usecase.DropAttachmentUseCase
import com.welterex.neo.frontend.chat.presentation.action.ChatAction

import java.awt.Component
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/**
 * Drives the drag-and-drop of files onto the prompt and tracks whether a drag
 * hovers the chat surface or the prompt field.
 *
 * Native pointer locations are scaled by the supplied [density] and then handled
 * in root-local Compose coordinates.
 */
class PromptDropTarget(
    private val editing: ChatPromptState,
    private val receiver: PromptAttachmentReceiver,
    private val dropAttachment: DropAttachmentUseCase,
    /**
     * Invoked with the AWT drop-target component once a drop yields attachments,
     * before they are handed to the receiver.
     */
    private val dropConsumed: (Component) -> Unit = {},
) {
    /** A drag is hovering anywhere over the chat surface. */
    var draggingOverChat: Boolean by mutableStateOf(false)
        // Set by onChatDragChange, and clearing it also clears draggingOverPrompt.
        private set

    /** The pointer is hovering over the prompt field itself. */
    var draggingOverPrompt: Boolean by mutableStateOf(false)
        // Set to true only by trackDragPointer once field bounds are known; it is cleared on exit,
        // end, drop, releaseDragPointer, or when the chat drag stops.
        private set

    // Null until onFieldPositioned runs; while it is null, pointer tracking returns early and the
    // caret stays where it is.
    private var fieldBounds: Rect? = null
    // Multiplier from native AWT pixels to Compose root pixels; for example, at density 2 a native
    // point (10, 5) becomes (20, 10).
    private var density: Float = 1f

    /** The Compose-side target, for the field's own `dragAndDropTarget` modifier. */
    val fieldTarget: DragAndDropTarget = object : DragAndDropTarget {
        override fun onEntered(event: DragAndDropEvent) = trackCaret(event)
        override fun onMoved(event: DragAndDropEvent) = trackCaret(event)
        override fun onExited(event: DragAndDropEvent) {
            draggingOverPrompt = false
        }

        override fun onEnded(event: DragAndDropEvent) {
            draggingOverPrompt = false
        }

        override fun onDrop(event: DragAndDropEvent): Boolean {
            // The caret is moved to the drop point first so dropAtCaret inserts there; the hover
            // flag is cleared even when the drop yields nothing.
            trackCaret(event)
            draggingOverPrompt = false
            return dropAtCaret(transferableOf(event), dropTargetOf(event))
        }
    }

    /** Records whether a drag hovers the chat surface. */
    fun onChatDragChange(dragging: Boolean) {
        draggingOverChat = dragging
        // Hovering the prompt implies hovering the chat, so leaving the chat clears both flags.
        if (!dragging) draggingOverPrompt = false
    }

    /** Remember the field's root-local bounds for native-drag hit-testing. */
    fun onFieldPositioned(
        coordinates: LayoutCoordinates,
        fieldDensity: Float,
    ) {
        // Root-local bounds share the coordinate space of trackDragPointer's input, so subtracting
        // topLeft gives a field-local point.
        fieldBounds = coordinates.boundsInRoot()
        density = fieldDensity
    }

    /** Whether a drag carrying [flavors] can be dropped as attachments. */
    fun acceptsDrag(flavors: List<DataFlavor>): Boolean = dropAttachment.accepts(flavors)

    /** [acceptsDrag] for a Compose drag event. */
    fun acceptsDragEvent(event: DragAndDropEvent): Boolean = acceptsDrag(event.dragFlavors())

    /** A Compose drop anywhere in the composer attaches at the end of the draft. */
    fun dropEventAtEnd(event: DragAndDropEvent): Boolean =
        dropAtEnd(
            transferable = transferableOf(event),
            target = dropTargetOf(event),
        )

    /**
     * Marks the pointer as over the field and moves the caret there. [pointInRoot]
     * is a Compose [Offset] already, so it needs no density conversion, only the
     * field's own origin.
     */
    fun trackDragPointer(pointInRoot: Offset) {
        val bounds = fieldBounds ?: return
        draggingOverPrompt = true
        // Example: a field at (100, 400) in root with the pointer at (130, 410) moves the caret to
        // field-local (30, 10).
        editing.moveCaretTo(pointInRoot - bounds.topLeft)
    }

    /** The drag pointer left the field. */
    fun releaseDragPointer() {
        draggingOverPrompt = false
    }

    /** Attaches the dropped files at the end of the draft. */
    fun dropAtEnd(
        transferable: Transferable?,
        target: Component? = null,
    ): Boolean {
        val attachments = attachable(transferable)
        if (attachments.isEmpty()) return false
        // The caret moves only after attachments are known to be non-empty, so a rejected drop
        // leaves the caret unchanged.
        editing.moveCaretToEnd()
        return attachDropped(attachments, target)
    }

    /** Attaches the dropped files at the current caret. */
    fun dropAtCaret(
        transferable: Transferable?,
        target: Component? = null,
    ): Boolean {
        val attachments = attachable(transferable)
        if (attachments.isEmpty()) return false
        return attachDropped(attachments, target)
    }

    private fun attachDropped(
        attachments: List<TransferAttachment>,
        target: Component?,
    ): Boolean {
        // The callback fires before the receiver attaches, and only for drops that produced
        // attachments; the receiver's result is what the caller gets.
        if (target != null) dropConsumed(target)
        return receiver.attach(attachments, ChatAction::DropAttachment)
    }

    /** Resolves [transferable] to files worth attaching, or nothing. */
    private fun attachable(transferable: Transferable?): List<TransferAttachment> =
        transferable?.let(dropAttachment::invoke).orEmpty()

    private fun trackCaret(event: DragAndDropEvent) {
        // Events without a native drag or drop location leave the caret and hover state unchanged.
        val positionPx = event.pointerLocation() ?: return
        trackDragPointer(
            Offset(
                positionPx.x * density,
                positionPx.y * density,
            ),
        )
    }

}
