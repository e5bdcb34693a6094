/*
 * Defines the user actions of the agent context panel; each subclass passes a fixed control name
 * to ChatAction and is recorded as a USER_ACTION occurrence.
 */
package com.welterex.neo.frontend.chat.presentation.action

import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddIntent
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.telemetry.OccurrenceKind

sealed class AgentContextAction(control: String) : ChatAction(control, OccurrenceKind.USER_ACTION) {
    data class SelectTab(val tab: AgentContextTab) : AgentContextAction("selectAgentContextTab")
    data class OpenFile(val path: String) : AgentContextAction("openAgentContextFile")
    data class ChangeConfig(val change: ConfigChange) : AgentContextAction("changeConfig")
    data object Toggle : AgentContextAction("toggleAgentContext")
    data object RefreshMcp : AgentContextAction("refreshMcp")
    data object SetUpJetBrainsMcp : AgentContextAction("setUpJetBrainsMcp")
    data object AddMcp : AgentContextAction("addMcp")
    /**
     * One control name covers document additions in every config domain, with the domain and
     * intent carried as fields.
     */
    data class AddDocument(
        val domain: NativeConfigDomain,
        val intent: DocumentAddIntent,
    ) : AgentContextAction("addDocument")
}
