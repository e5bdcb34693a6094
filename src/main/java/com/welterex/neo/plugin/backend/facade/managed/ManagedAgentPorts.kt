/*
 * Builds the BackendPorts registry for managed-mode agents by registering one implementation for
 * each BackendCapability. Rule and skill sources are registered as factories rather than
 * instances. Each call builds a fresh scanner from the home path it receives and from
 * agentDirectory. The other entries are shared objects, or instances created once when this
 * function runs.
 */
package com.welterex.neo.plugin.backend.facade.managed

import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.ChatIntercepts
import com.welterex.neo.plugin.backend.facade.RuleSourcePort
import com.welterex.neo.plugin.backend.facade.SkillSourcePort
import com.welterex.neo.plugin.backend.facade.backendPorts
import com.welterex.neo.plugin.backend.facade.managed.nativeconfig.ManagedAgentNativeConfig
import com.welterex.neo.plugin.backend.facade.rules.ManagedAgentRuleScanner
import com.welterex.neo.plugin.backend.facade.skills.ManagedAgentSkillScanner
import com.welterex.neo.plugin.backend.facade.subagent.SessionSubagentRuns
import com.welterex.neo.plugin.backend.facade.subagent.workflow.WorkflowRunCards
import com.welterex.neo.plugin.backend.facade.usage.QuotaTokenCount

/**
 * The capabilities shared by every managed-mode agent: rule and skill sources read from
 * [agentDirectory] under the home directory, chat intercepts, turn metadata, token counts,
 * workflow stop, account token and native config.
 */
fun managedAgentPorts(agentDirectory: String): BackendPorts = backendPorts {
    // Only the second lambda argument (home) is used. The first and third are ignored, so the
    // scanner depends only on home and agentDirectory.
    register(BackendCapability.RuleSource, RuleSourcePort { _, home, _ -> ManagedAgentRuleScanner(home, agentDirectory) })
    register(BackendCapability.SkillSource, SkillSourcePort { _, home, _ -> ManagedAgentSkillScanner(home, agentDirectory) })
    // Both intercepts are handed over as one ordered list inside a single ChatIntercepts
    // registration.
    register(BackendCapability.ChatIntercepts, ChatIntercepts(listOf(SessionSubagentRuns, WorkflowRunCards)))
    register(BackendCapability.AgentTurnMeta, ManagedAgentTurnMeta)
    register(BackendCapability.TurnTokensMeta, QuotaTokenCount("cachedWriteTokens"))
    register(BackendCapability.WorkflowStop, ManagedAgentWorkflowStop)
    register(BackendCapability.AccountToken, ManagedAgentAccountToken)
    register(BackendCapability.NativeConfig, ManagedAgentNativeConfig)
}
