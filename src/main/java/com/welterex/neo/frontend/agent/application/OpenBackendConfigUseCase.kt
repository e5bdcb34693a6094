/*
 * Opens the agent configuration file in the workspace editor on an IO coroutine, so invoke returns
 * at once. The path comes from repository.ensureConfigFile; if that throws FailureException, a
 * warning is logged and nothing is opened.
 */
package com.welterex.neo.frontend.agent.application

import com.welterex.neo.agent.maintenance.config.AgentConfigRepository
import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KotlinLogging

class OpenBackendConfigUseCase(
    private val scope: CoroutineScope,
    private val repository: AgentConfigRepository,
    private val workspace: WorkspaceFacade,
) {
    operator fun invoke() {
        scope.launch(Dispatchers.IO) {
            val configFile = try {
                repository.ensureConfigFile()
            } catch (e: FailureException) {
                logger.warn { "Unable to open ${repository.configFile} for editing" }
                return@launch
            }
            // Refreshing the path first lets the workspace pick up the file on disk before the
            // editor opens it.
            workspace.refreshPath(configFile)
            workspace.openInEditor(configFile, null)
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
