/*
 * Asks the caller-supplied check whether an update exists and, if it does, posts one informational
 * notification. Its single button dismisses that notification and then runs the caller's install
 * action. Labels are resolved through the given text resolver.
 */
package com.welterex.neo.frontend.agent.infrastructure

import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.frontend.agent.application.port.AgentUpdatePort
import com.welterex.neo.platform.facade.workspace.AttentionPort
import com.welterex.neo.platform.facade.workspace.NotificationButton
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.ShownNotification
import com.welterex.neo.ui.foundation.text.UiText
import java.util.concurrent.atomic.AtomicReference

/**
 * Posts an update-available notification via the platform's attention capability and offers an action
 * that installs the newer version.
 */
class ManagedAgentUpdateNotifier(
    private val attention: AttentionPort,
    private val agentName: String,
    private val resolve: (UiText) -> String,
) : AgentUpdatePort {
    /**
     * The same group name is used for every notification this class posts.
     */
    private val channel = "Explyt AI Agent Agent Update"

    override suspend fun offer(check: suspend () -> AgentUpdateAvailability?, install: () -> Unit) {
        // The check runs before anything is shown. Any result other than Available returns without
        // posting a notification.
        val availability = check() as? AgentUpdateAvailability.Available ?: return
        // The button has to exist before notify returns the notification it belongs to, so the
        // click handler reads it from this reference. A click before set leaves nothing to
        // dismiss, but install still runs.
        val shown = AtomicReference<ShownNotification?>()
        val button = NotificationButton(
            text = { resolve(UiText.Resource("agents.update.install")) },
            onPerform = {
                shown.get()?.dismiss()
                install()
            },
        )
        val notification = attention.notify(
            channel = channel,
            title = resolve(UiText.Resource("agents.update.title", listOf(agentName))),
            message = "${availability.installed} → ${availability.latest}",
            severity = NotificationSeverity.INFO,
            buttons = listOf(button),
        )
        shown.set(notification)
    }
}
