/*
 * Keeps a boolean flow that follows whether the IDE application window is active. A message bus
 * listener sets the flag on activation and clears it on deactivation. A coroutine on the EDT then
 * seeds the flag from application.isActive. The bus connection is tied to the given scope, so
 * cancelling that scope ends the subscription.
 */
package com.welterex.neo.platform.facade.intellij

import com.intellij.openapi.application.ApplicationActivationListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tracks whether the JetBrains IDE application window is active via [ApplicationActivationListener].
 */
class IntellijApplicationActivityTracker(scope: CoroutineScope) {
    /**
     * Starts false, so collectors see inactive until the seeding coroutine or the first activation
     * event sets it.
     */
    private val mutableActive = MutableStateFlow(false)

    val active: StateFlow<Boolean> = mutableActive.asStateFlow()

    init {
        application.messageBus
            .connect(scope)
            .subscribe(
                ApplicationActivationListener.TOPIC,
                object : ApplicationActivationListener {
                    override fun applicationActivated(ideFrame: IdeFrame) {
                        mutableActive.value = true
                    }

                    override fun applicationDeactivated(ideFrame: IdeFrame) {
                        mutableActive.value = false
                    }
                },
            )
        // ModalityState.any() lets this run even while a modal dialog is open, instead of waiting
        // for the dialog to close.
        scope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            mutableActive.value = application.isActive
        }
    }
}
