/*
 * Turns agent notifications into user-facing alerts through the platform's attention port. notify
 * builds unresolved bundle texts for the notification's kind and resolves them once. It then
 * raises a bubble on that kind's channel and severity, followed by an OS notification with the
 * same strings. The bubble handle is kept per chat in a concurrent map, so withdraw can dismiss it
 * later from any thread. Icon bounce and badge are separate calls that only forward to the port.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.catalog.domain.model.NEW_CHAT_TITLE
import com.welterex.neo.frontend.chat.application.port.NotificationPort
import com.welterex.neo.frontend.chat.domain.model.AgentNotification
import com.welterex.neo.platform.facade.workspace.AttentionPort
import com.welterex.neo.platform.facade.workspace.NotificationButton
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.ShownNotification
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.ui.foundation.text.UiText
import java.util.concurrent.ConcurrentHashMap

/**
 * [NotificationPort] backed by the platform's [AttentionPort]. Each notification
 * raises an IDE bubble on the channel matching its kind, kept per chat in [live]
 * so it can be withdrawn later, and an OS notification with the same resolved
 * title and message. The app icon is only bounced or marked on explicit request
 * ([bounceAppIcon], [markAppIcon]).
 */
class FacadeNotificationPort(
    private val attention: AttentionPort,
    /** Resolves [UiText] to the string shown to the user. */
    private val resolveText: (UiText) -> String,
) : NotificationPort {

    /** Withdrawable notifications, keyed by chat — see [withdraw]. */
    private val live = ConcurrentHashMap<ChatId, ShownNotification>()

    // Notification channels, grouped by intent: failed turns and ended
    // sessions share the errors channel.
    private companion object {
        // These strings are passed as the bubble group id, so renaming one moves its notifications
        // to a different group.
        val FINISHED_CHANNEL = "Explyt AI Agent Agent Finished"
        val INPUT_NEEDED_CHANNEL = "Explyt AI Agent Agent Input Needed"
        val ERRORS_CHANNEL = "Explyt AI Agent Agent Errors"

        // Label of the bubble's single action.
        val OPEN_CHAT_ACTION = UiText.Resource("notification.openChat")
    }

    override fun notify(
        notification: AgentNotification,
        projectName: String,
        chatTitle: String?,
        onNavigate: () -> Unit,
    ) {
        // A chat with no title falls back to the resolved new-chat text. The project name feeds
        // the title arguments, and the chat title feeds the message arguments.
        val text = present(notification, projectName, chatTitle ?: resolveText(NEW_CHAT_TITLE))
        val title = resolveText(text.title)
        val message = resolveText(text.message)
        // The button label is passed as a lambda over resolveText rather than as a fixed string.
        val shown = attention.notify(
            channel = channel(notification),
            title = title,
            message = message,
            severity = severity(notification),
            buttons = listOf(
                NotificationButton(
                    text = { resolveText(OPEN_CHAT_ACTION) },
                    onPerform = onNavigate,
                ),
            ),
        )
        // A null handle leaves nothing to withdraw, so nothing is stored. A second notification
        // for the same chat replaces the earlier handle, and withdraw then dismisses only the
        // latest one.
        if (shown != null) live[notification.chatId] = shown
        // The OS notification is sent even when the bubble handle is null.
        attention.notifyOperatingSystem(title, message)
    }

    override fun withdraw(chatId: ChatId) {
        // Removing before dismissing means a second withdraw for the same chat, or one for an
        // unknown chat, does nothing.
        live.remove(chatId)?.dismiss()
    }

    override fun bounceAppIcon() {
        // Notifications themselves never bounce the icon; this is the explicit request.
        attention.requestIconAttention()
    }

    override fun markAppIcon(attentionWorthy: Boolean) {
        attention.markIcon(attentionWorthy)
    }

    /**
     * The when has no else branch, so a new notification kind will not compile until it gets a
     * branch here, in severity and in present.
     */
    private fun channel(notification: AgentNotification): String = when (notification) {
        is AgentNotification.TurnFinished -> FINISHED_CHANNEL
        is AgentNotification.InputRequired -> INPUT_NEEDED_CHANNEL
        is AgentNotification.TurnFailed,
        is AgentNotification.SessionEnded,
            -> ERRORS_CHANNEL
    }

    /**
     * A session end shares the errors channel but is raised as a warning, not an error.
     */
    private fun severity(notification: AgentNotification): NotificationSeverity = when (notification) {
        is AgentNotification.TurnFinished -> NotificationSeverity.INFO
        is AgentNotification.InputRequired -> NotificationSeverity.WARNING
        is AgentNotification.TurnFailed -> NotificationSeverity.ERROR
        is AgentNotification.SessionEnded -> NotificationSeverity.WARNING
    }

    /** Maps each notification kind to the bundle keys of its title and message. */
    private fun present(
        notification: AgentNotification,
        projectName: String,
        chatTitle: String,
    ): Presentation = when (notification) {
        is AgentNotification.TurnFinished -> Presentation(
            UiText.Resource("notification.turnFinished.title", listOf(projectName)),
            UiText.Resource("notification.turnFinished.message", listOf(chatTitle)),
        )

        is AgentNotification.InputRequired -> Presentation(
            UiText.Resource("notification.inputRequired.title", listOf(projectName)),
            UiText.Resource("notification.inputRequired.message", listOf(chatTitle)),
        )

        is AgentNotification.TurnFailed -> Presentation(
            UiText.Resource("notification.turnFailed.title", listOf(projectName)),
            // A known reason uses its own key, with the reason as second argument.
            notification.reason?.let {
                // For example, reason "timeout" gives the arguments (chat title, "timeout"). A
                // null reason uses the plain message key with the chat title only.
                UiText.Resource("notification.turnFailed.reason", listOf(chatTitle, it))
            } ?: UiText.Resource("notification.turnFailed.message", listOf(chatTitle)),
        )

        is AgentNotification.SessionEnded -> Presentation(
            UiText.Resource("notification.sessionEnded.title", listOf(projectName)),
            UiText.Resource("notification.sessionEnded.message", listOf(chatTitle)),
        )
    }

    /**
     * Holds texts that are still unresolved. notify resolves each one exactly once, so the bubble
     * and the OS notification show identical strings.
     */
    private data class Presentation(
        val title: UiText,
        val message: UiText,
    )
}
