/*
 * Effects that agent management emits: a backend id that is ready to connect or whose entry should
 * open, or an install page URI to open.
 */
package com.welterex.neo.frontend.agent.presentation.effect

import java.net.URI

sealed interface AgentManagementEffect {
    data class ReadyToConnect(val backendId: String) : AgentManagementEffect
    data class OpenEntry(val backendId: String) : AgentManagementEffect
    data class OpenInstallPage(val page: URI) : AgentManagementEffect
}
