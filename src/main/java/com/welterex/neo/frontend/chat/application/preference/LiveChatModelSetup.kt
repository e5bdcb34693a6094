/*
 * Runs a restore action in a coroutine and publishes Pending until that action ends, then Settled.
 * Only start builds an instance; it returns at once while the work runs, and dispose cancels that
 * work.
 */
package com.welterex.neo.frontend.chat.application.preference

import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.frontend.chat.domain.model.ModelSetupState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * The production [ChatModelSetup]: [Settled] once its restore completed or failed, nothing else.
 */
class LiveChatModelSetup private constructor(
    private val mutableState: MutableStateFlow<ModelSetupState>,
) : ChatModelSetup {

    private var job: Job? = null

    /**
     * Read-only view; only the launched coroutine writes the value.
     */
    override val state: StateFlow<ModelSetupState> = mutableState.asStateFlow()

    override fun dispose() {
        job?.cancel()
    }

    companion object {
        fun start(
            scope: CoroutineScope,
            restore: suspend () -> Unit,
        ): LiveChatModelSetup {
            val setup = LiveChatModelSetup(MutableStateFlow(ModelSetupState.Pending))
            // The job is stored so that dispose can cancel the restore.
            setup.job = scope.launch {
                try {
                    restore()
                } catch (e: Throwable) {
                    // If the coroutine was cancelled, whether by dispose or by the scope, the
                    // error is rethrown and the state stays Pending; any other failure falls
                    // through to Settled.
                    if (!currentCoroutineContext().isActive) throw e
                    // A failed restore is logged and the setup still settles.
                    logger.warn(e) { "Restoring the remembered model of a new chat failed" }
                }
                setup.mutableState.value = ModelSetupState.Settled
            }
            return setup
        }
    }
}
