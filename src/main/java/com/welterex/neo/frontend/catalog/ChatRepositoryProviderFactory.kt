/*
 * Builds one overlay repository and shares it between the history repository and the title
 * provider, all tied to the workspace lifetime scope. Each create call constructs a fresh,
 * independent set of objects.
 */
package com.welterex.neo.frontend.catalog

import com.welterex.neo.frontend.catalog.application.service.ChatTitleProvider
import com.welterex.neo.frontend.catalog.domain.model.NEW_CHAT_TITLE
import com.welterex.neo.frontend.catalog.repository.AcpHistoryRepository
import com.welterex.neo.frontend.catalog.repository.HistoryOverlayRepository
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Creates the per-workspace chat repository. The [ChatTitleProvider] untitled
 * label is resolved through [resolveText] from the [NEW_CHAT_TITLE] text.
 */
class ChatRepositoryProviderFactory(
    private val ctx: WorkspaceContext,
    private val resolveText: (UiText) -> String,
) {
    fun create(): ChatRepositoryProvider {
        // The overlay file location is computed from the workspace working directory.
        val overlays = HistoryOverlayRepository(
            scope = ctx.lifetime.scope,
            overlayFile = HistoryOverlayRepository.workspaceFile(ctx.workspace.workingDirectory),
        )
        // The same overlays instance goes here and into the title provider, so both read one
        // overlay state.
        val repository = AcpHistoryRepository(ctx.lifetime.scope, overlays)
        // The untitled label is a lambda, so resolveText runs each time a placeholder title is
        // needed rather than once at creation.
        return ChatRepositoryProvider(
            repository = repository,
            overlays = overlays,
            titles = ChatTitleProvider(
                history = repository,
                overlays = overlays,
                root = ctx.workspace.workingDirectory,
                untitled = { resolveText(NEW_CHAT_TITLE) },
            ),
        )
    }
}
