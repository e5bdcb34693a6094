/*
 * Deletes a stored chat: closes its live session, if any, then deletes the session at its backend.
 * A failed backend deletion is told to the user and rethrown to the caller.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.ui.foundation.text.UiText
import java.util.concurrent.CancellationException

class DeleteChatUseCase(
    private val sessionService: ChatSessionService,
    private val backendRegistry: BackendRegistry,
    private val notifications: WorkspaceNotificationPort,
) {
    suspend operator fun invoke(backendId: String, sessionId: BackendSessionId, chatId: ChatId?) {
        chatId?.let { sessionService.close(it) }
        try {
            backendRegistry.deleteSession(backendId, sessionId.value)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            notifications.notify(
                UiText.Resource("history.error.deleteFailed"),
                UiText.Raw(cause.message ?: cause.javaClass.simpleName),
                NotificationSeverity.ERROR,
            )
            throw cause
        }
    }
}
