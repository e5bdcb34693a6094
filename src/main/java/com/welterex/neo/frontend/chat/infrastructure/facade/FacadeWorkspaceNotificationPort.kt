/*
 * Adapts the chat layer's notification port to the workspace attention port. Each call resolves
 * the title and message text to plain strings right away. Button labels are wrapped so they
 * resolve only when the facade reads them. Everything is then forwarded under one fixed group id.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationButton
import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.platform.facade.workspace.AttentionPort
import com.welterex.neo.platform.facade.workspace.NotificationButton
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.ui.foundation.text.UiText

/** Posts chat notifications through the workspace attention port. */
internal class FacadeWorkspaceNotificationPort(
    private val attention: AttentionPort,
    private val resolveText: (UiText) -> String,
) : WorkspaceNotificationPort {
    override fun notify(
        title: UiText,
        message: UiText,
        severity: NotificationSeverity,
        buttons: List<WorkspaceNotificationButton>,
    ) {
        // The title and message are resolved once per call, so the facade receives plain strings
        // that later resolveText calls cannot change.
        val resolvedTitle = resolveText(title)
        val resolvedMessage = resolveText(message)
        // The facade receives resolved strings; button texts are resolved lazily.
        val notificationButtons = buttons.map { button ->
            NotificationButton(text = { resolveText(button.text) }, onPerform = button.onPerform)
        }
        // Every notification from this adapter uses the same literal group id, whatever the
        // severity or caller.
        attention.notify(
            channel = "Explyt AI Agent",
            title = resolvedTitle,
            message = resolvedMessage,
            severity = severity,
            buttons = notificationButtons,
        )
    }
}
