/*
 * Builds the managed session for replaying a recorded chat. invoke assembles a configuration
 * pinned to the replay backend id and the given working directory, then wraps the session with UI
 * hosts and backend ports. Only the journal origin changes between replays, and it affects nothing
 * but which ports are picked.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.agent.application.service.managedAgentPorts
import com.welterex.neo.frontend.chat.domain.model.ChatModelSetup
import com.welterex.neo.frontend.chat.domain.model.ChatSessionConfiguration
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.infrastructure.chatCorrelation
import com.welterex.neo.frontend.chat.infrastructure.UiElicitationHost
import com.welterex.neo.frontend.chat.infrastructure.UiPermissionHost
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.serialization.JournalOrigin
import com.welterex.neo.telemetry.NoTelemetryRecorder

import java.nio.file.Path

/**
 * Wraps a replayed [ChatSession] in a [ManagedChatSession] under the replay backend id, with
 * UI permission and elicitation hosts that record no telemetry. The backend ports are chosen
 * from the journal's [JournalOrigin].
 */
class OpenReplayUseCase(private val cwd: Path) {
    operator fun invoke(session: ChatSession, origin: JournalOrigin = JournalOrigin.Unknown): ManagedChatSession {
        // The backend chat id reuses the frontend chat id, so one id names the chat on both sides.
        val configuration = ChatSessionConfiguration(
            chatId = session.chatId,
            backendId = REPLAY_BACKEND_ID,
            cwd = cwd,
            backendSessionId = BackendSessionId(session.chatId.value),
        )
        // Each host gets its own correlation call on the same configuration, and the model setup
        // starts already Settled.
        return ManagedChatSession(
            configuration = configuration,
            session = session,
            permissions = UiPermissionHost(configuration.chatCorrelation(), NoTelemetryRecorder),
            elicitations = UiElicitationHost(configuration.chatCorrelation(), NoTelemetryRecorder),
            modelSetup = ChatModelSetup.Settled,
            ports = ports(origin),
        )
    }

    /**
     * A journal from one specific backend id gets the managed agent ports. Any other origin,
     * including the default Unknown, is looked up in the registry by its agent name.
     */
    private fun ports(origin: JournalOrigin): BackendPorts =
        if (origin.backendId == "explyt-agent") {
            managedAgentPorts()
        } else {
            BackendPortsRegistry.forAgentName(origin.agentName)
        }
}
