/*
 * Declares how the chat posts a general workspace notification with a severity and optional action
 * buttons.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Presents a user-facing notification. [title] and [message] are semantic [UiText] values.
 */
interface WorkspaceNotificationPort {
    /**
     * Buttons default to empty, so callers can post a notice with no actions.
     */
    fun notify(
        title: UiText,
        message: UiText,
        severity: NotificationSeverity,
        buttons: List<WorkspaceNotificationButton> = emptyList(),
    )
}
