package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.service.DraftOwner
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import java.nio.file.Path

/** Starts a new chat session, passing the currently shown chats to the session service. */
class StartChatUseCase(
    private val sessionService: ChatSessionService,
    private val places: ChatPlaceManager,
) {

    /**
     * Creates the session through [sessionService]; [restoreRememberedModel] is passed on
     * to it unchanged.
     */
    suspend operator fun invoke(
        backendId: String,
        cwd: Path,
        mode: PermissionMode,
        owner: DraftOwner,
        restoreRememberedModel: Boolean = true,
    ): ManagedChatSession =
        sessionService.createNew(
            backendId = backendId,
            cwd = cwd,
            mode = mode,
            owner = owner,
            excluded = places.shownChats(),
            restoreRememberedModel = restoreRememberedModel,
        )
}
