/*
 * Defines the operating-system notification surface that agent events reach. notify posts one
 * notification and takes its own navigation callback, so each notification knows where to lead.
 * withdraw retires whatever a chat left behind, and the last two calls act on the application icon
 * instead.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.plugin.engine.core.ChatId

/**
 * Presents agent notifications on the operating system's notification surface. Navigation is
 * supplied per notification.
 */
interface NotificationPort {
    /** Shows [notification] for the chat titled [chatTitle] in [projectName]. */
    fun notify(
        notification: AgentNotification,
        projectName: String,
        chatTitle: String?,
        onNavigate: () -> Unit,
    )

    /** Retires whatever notification a chat left on the surface. */
    fun withdraw(chatId: ChatId)

    fun bounceAppIcon()

    fun markAppIcon(attentionWorthy: Boolean)
}
