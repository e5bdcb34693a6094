@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@file:JvmName("PromptDropTargetKt")

package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable

import java.awt.Component
import java.awt.Point
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent

/** The AWT transferable carried by [event], or null when reading it fails. */
internal fun transferableOf(event: DragAndDropEvent): Transferable? = runCatching { event.awtTransferable }.getOrNull()

/** The AWT component that received the drop, if [event] is a drop. */
internal fun dropTargetOf(event: DragAndDropEvent): Component? =
    (event.nativeEvent as? DropTargetDropEvent)
        ?.dropTargetContext
        ?.component

/** The pointer location of the native drag or drop event, if there is one. */
internal fun DragAndDropEvent.pointerLocation(): Point? =
    when (val event = nativeEvent) {
        is DropTargetDragEvent -> event.location
        is DropTargetDropEvent -> event.location
        else -> null
    }

/** Available flavors, or nothing. */
fun DragAndDropEvent.dragFlavors(): List<DataFlavor> =
    when (val native = nativeEvent) {
        is DropTargetDragEvent -> native.currentDataFlavors.orEmpty().filterNotNull()
        is DropTargetDropEvent -> native.currentDataFlavors.orEmpty().filterNotNull()
        else -> emptyList()
    }
