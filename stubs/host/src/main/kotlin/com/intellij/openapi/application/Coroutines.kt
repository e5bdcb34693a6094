// Stand-in for the IDE platform's coroutine helpers: the EDT dispatcher (Swing's), modality (one state
// here), and read actions (plain calls: the host has no read lock).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        @JvmStatic
        fun any(): ModalityState = ANY

        @JvmStatic
        fun defaultModalityState(): ModalityState = ANY
    }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

suspend fun <T> readAction(action: () -> T): T = action()

@Suppress("UNUSED_PARAMETER")
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()
