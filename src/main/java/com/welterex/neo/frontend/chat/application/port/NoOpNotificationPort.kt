/*
 * A NotificationPort whose every call does nothing, so notifications, icon bounces and icon marks
 * are dropped and the onNavigate callback is never invoked.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.plugin.engine.core.ChatId

/** `NoOpNotificationPort` is the silent notification sink. */
object NoOpNotificationPort : NotificationPort {
    override fun bounceAppIcon() { /* no-op */
    }

    override fun markAppIcon(attentionWorthy: Boolean) { /* no-op */
    }

    override fun notify(
        notification: AgentNotification,
        projectName: String,
        chatTitle: String?,
        onNavigate: () -> Unit,
    ) { /* silent no-op */
    }

    /**
     * Accepts any chatId, since nothing was ever posted here to withdraw.
     */
    override fun withdraw(chatId: ChatId) { /* silent no-op */
    }
}
