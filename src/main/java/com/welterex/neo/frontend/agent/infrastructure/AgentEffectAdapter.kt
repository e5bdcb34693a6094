/*
 * Forwards the screen model's one-shot effects. start collects the effect flow in the given scope,
 * queues ready-to-connect backend ids in a buffered channel exposed as readyToConnect, and runs
 * the browser and config actions directly on the collecting coroutine.
 */
package com.welterex.neo.frontend.agent.infrastructure

import com.welterex.neo.frontend.agent.application.OpenBackendConfigUseCase
import com.welterex.neo.frontend.agent.presentation.effect.AgentManagementEffect
import com.welterex.neo.platform.facade.browser.BrowserPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Consumer of the agent screen model's one-shot effects. It turns the [AgentManagementEffect] stream into the
 * [readyToConnect] flow and dispatches the other actions (a backend's install page, the backend config entry).
 * Dispatching happens on the effects collector so each fires once per emitted effect.
 */
internal class AgentEffectAdapter(
    private val effects: Flow<AgentManagementEffect>,
    private val openBackendConfig: OpenBackendConfigUseCase,
    private val browser: BrowserPort,
) {
    /**
     * Unlimited capacity means send never suspends, so a slow or absent reader of readyToConnect
     * cannot stall the effect collector. Ids wait in the channel until they are read.
     */
    private val ready: Channel<String> = Channel(capacity = Channel.UNLIMITED)

    /** Backend ids from ready-to-connect effects. */
    val readyToConnect: Flow<String> = ready.receiveAsFlow()

    /**
     * Nothing reaches readyToConnect and no action runs until this is called. Collection lasts
     * until the scope is cancelled.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            effects.collect { effect ->
                when (effect) {
                    is AgentManagementEffect.ReadyToConnect -> ready.send(effect.backendId)
                    is AgentManagementEffect.OpenInstallPage -> browser.openWithoutConfirmation(effect.page.toString())
                    is AgentManagementEffect.OpenEntry -> openBackendConfig()
                }
            }
        }
    }
}
