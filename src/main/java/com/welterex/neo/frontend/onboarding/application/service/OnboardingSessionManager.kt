/*
 * Drives one onboarding chat connection and publishes its progress as a status flow.
 * runUntilCancelled connects at once and again for each restart request. Status goes from Starting
 * to Ready when model setup settles, or to Failed if connecting throws or the session terminates
 * first. restart only queues a retry while the status is Failed, and the retry happens only while
 * runUntilCancelled is collecting.
 */
package com.welterex.neo.frontend.onboarding.application.service

import com.welterex.neo.failure.FrontendCoreFailures
import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.ModelSetupState
import com.welterex.neo.frontend.onboarding.application.port.ChatConnectionPort
import com.welterex.neo.plugin.engine.core.EngineEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.receiveAsFlow

class OnboardingSessionManager(private val chat: ChatConnectionPort) {
    private val mutableStatus = MutableStateFlow<ConnectSessionStatus>(ConnectSessionStatus.Idle)
    val status: StateFlow<ConnectSessionStatus> = mutableStatus.asStateFlow()
    /**
     * Conflated, so repeated restart calls collapse into one pending retry.
     */
    private val restarts = Channel<Unit>(Channel.CONFLATED)

    suspend fun runUntilCancelled(
        backendId: String,
        restoreRememberedModel: Boolean,
    ) {
        // Drops a restart left over from an earlier collection, so starting does not connect twice
        // in a row.
        restarts.tryReceive()
        // onStart makes the first attempt run with no restart; collectLatest cancels a running
        // attempt when a new restart arrives.
        restarts.receiveAsFlow().onStart { emit(Unit) }.collectLatest {
            run(backendId, restoreRememberedModel)
        }
    }

    fun restart() {
        // Retries are ignored unless the current status is Failed.
        if (mutableStatus.value is ConnectSessionStatus.Failed) {
            restarts.trySend(Unit)
        }
    }

    private suspend fun run(
        backendId: String,
        restoreRememberedModel: Boolean,
    ) {
        mutableStatus.value = ConnectSessionStatus.Starting
        try {
            settlesBeforeEnding(checkNotNull(chat.connect(backendId, restoreRememberedModel)))
                .also { settled ->
                    mutableStatus.value =
                        if (settled) {
                            ConnectSessionStatus.Ready
                        } else {
                            ConnectSessionStatus.Failed(
                                FrontendCoreFailures.SessionEndedBeforeReady(SESSION_ENDED),
                            )
                        }
                }
        } catch (error: CancellationException) {
            // Cancellation resets to Idle and is rethrown so the collecting coroutine still stops.
            mutableStatus.value = ConnectSessionStatus.Idle
            throw error
        } catch (error: Exception) {
            // Any other error becomes Failed, which is what lets restart trigger a retry.
            mutableStatus.value = ConnectSessionStatus.Failed(error.toFailure())
        }
    }

    // True if model setup settles first, false if the session terminates first.
    private suspend fun settlesBeforeEnding(managed: ManagedChatSession): Boolean =
        merge(
            managed.modelSetup.state
                .filter { it == ModelSetupState.Settled }
                .map { true },
            managed.session.journal
                .updates()
                .filter { it.event is EngineEvent.SessionTerminated }
                .map { false },
        )
            .first()

    private companion object {
        const val SESSION_ENDED = "The chat session ended before its model was set up"
    }
}
