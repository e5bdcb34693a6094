/*
 * Bundles one chat's configuration, engine session, permission and elicitation queues, model setup
 * and optional inventories and controllers into one object. It derives a catalog record and a
 * waiting-on-user signal from them. Derived members are getters, so each read recomputes from
 * current state and nothing is cached.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.frontend.catalog.domain.model.CatalogedChat
import com.welterex.neo.frontend.chat.application.config.NativeConfigController
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupController
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.engine.core.ChatSession

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

class ManagedChatSession(
    val configuration: ChatSessionConfiguration,
    val session: ChatSession,
    val permissions: ChatPermissions,
    val elicitations: ChatElicitations,
    val modelSetup: ChatModelSetup,
    val mcpInventory: ChatInventory? = null,
    val ruleInventory: ChatInventory? = null,
    val skillInventory: ChatInventory? = null,
    val jetBrainsMcp: JetBrainsMcpSetupController? = null,
    /**
     * The chat session's working-directory presence; defaults to
     * [Present][SessionDirectory.Present] at the chat's
     * [configuration.cwd][ChatSessionConfiguration.cwd].
     */
    val directory: SessionDirectory = SessionDirectory.Present(configuration.cwd),
    /** This chat's config reconfiguration handle, if any. */
    val nativeConfig: NativeConfigController? = null,
    /** The backend's [BackendPorts]. */
    val ports: BackendPorts = BackendPorts.Empty,
) {
    val chatId
        get() = configuration.chatId

    /**
     * Built fresh on each read from the configuration's ids and cwd and the session's journal.
     */
    val cataloged: CatalogedChat
        get() = CatalogedChat(
            chatId,
            configuration.backendId,
            configuration.backendSessionId,
            configuration.cwd,
            session.journal,
        )

    /**
     * True while pending approvals or pending questions is non-empty. distinctUntilChanged drops
     * repeats, so a second permission joining one already pending emits nothing new. Each read
     * builds a new Flow.
     */
    val awaitingUser: Flow<Boolean>
        get() = combine(permissions.pending, elicitations.pending) { approvals, questions ->
            approvals.isNotEmpty() || questions.isNotEmpty()
        }.distinctUntilChanged()
}
