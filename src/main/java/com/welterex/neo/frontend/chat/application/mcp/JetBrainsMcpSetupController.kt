/*
 * Runs a one-time setup of the IDE MCP server and publishes its progress as a state flow. setUp
 * marks the status Running and launches run in the given scope, and run's result becomes the new
 * status. run starts the server if it is not already running, calls the register step, refreshes
 * the server and then calls onSetUp, in that order. Failures become Failed statuses, while
 * cancellation is rethrown.
 */
package com.welterex.neo.frontend.chat.application.mcp

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpSetupStatus
import com.welterex.neo.platform.facade.mcp.IdeMcpServer
import com.welterex.neo.platform.facade.mcp.IdeMcpServerStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class JetBrainsMcpSetupController(
    private val scope: CoroutineScope,
    val server: IdeMcpServer,
    private val register: suspend () -> Unit,
    private val onSetUp: () -> Unit,
) {

    private val mutableStatus = MutableStateFlow<JetBrainsMcpSetupStatus>(JetBrainsMcpSetupStatus.Idle)

    val status: StateFlow<JetBrainsMcpSetupStatus> = mutableStatus.asStateFlow()

    @Synchronized
    fun setUp() {
        // The synchronized check-then-set lets only one caller move the status to Running, and
        // calls made while a setup is running return without doing anything.
        if (mutableStatus.value == JetBrainsMcpSetupStatus.Running) return
        mutableStatus.value = JetBrainsMcpSetupStatus.Running
        scope.launch {
            // The status is written here only when run returns, whether it completed or failed.
            mutableStatus.value = run()
        }
    }

    internal suspend fun run(): JetBrainsMcpSetupStatus {
        try {
            // 1. Make sure the IDE MCP server is running.
            if (server.status.value != IdeMcpServerStatus.RUNNING) {
                // The server is started only when its status is not RUNNING.
                server.ensureRunning()
            }
            
            // 2. Run the registration step.
            register()

            // 3. Refresh the server state and notify the caller.
            server.refresh()
            // Only reached after registration and refresh both succeed.
            onSetUp()
            return JetBrainsMcpSetupStatus.Completed
        } catch (cancelled: CancellationException) {
            // A cancelled setup is not a failure to report; let the scope unwind.
            throw cancelled
        } catch (failure: FailureException) {
            // Keep the failure carried by the exception.
            return JetBrainsMcpSetupStatus.Failed(failure.failure)
        } catch (error: Exception) {
            // If the exception has no message, its fully qualified class name becomes the failure
            // text.
            return JetBrainsMcpSetupStatus.Failed(Failure.Unknown(error.message ?: error.javaClass.name))
        }
    }
}
