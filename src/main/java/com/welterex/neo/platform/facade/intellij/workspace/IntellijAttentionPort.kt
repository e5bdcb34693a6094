/*
 * Delivers signals to the user: notification balloons with buttons, system notifications, icon
 * attention requests and icon badges. Every delivery goes through bestEffort, so a failure is
 * logged and swallowed instead of propagating. Icon work is posted to the EDT through the injected
 * scope, while notifications are shown on the calling thread. The shared pendingAction flag links
 * markIcon to applicationActive: markIcon(true) sets it, and only a later change of
 * applicationActive to true clears it.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.AttentionPort
import com.welterex.neo.platform.facade.workspace.NotificationButton
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.ShownNotification
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.ui.AppIcon
import com.intellij.ui.SystemNotifications
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * Reaches the user through platform channels: notification balloons, system notifications,
 * and the application icon.
 *
 * While an action is pending the icon shows [ACTION_BADGE]; otherwise it gets a plain completion
 * mark. The pending state clears when [applicationActive] turns true.
 */
class IntellijAttentionPort(
    private val project: Project,
    private val scope: CoroutineScope,
    override val applicationActive: StateFlow<Boolean>,
) : AttentionPort {

    /** Whether an action-needed mark is pending. */
    private val pendingAction = AtomicBoolean(false)

    init {
        // Only the *transition* to active clears the pending state. A state flow replays its current
        // value to a fresh collector, so `drop(1)` skips that replayed value.
        scope.launch {
            applicationActive.drop(1).collect { active ->
                if (active) {
                    pendingAction.set(false)
                }
            }
        }
    }

    override fun notify(
        channel: String,
        title: String,
        message: String,
        severity: NotificationSeverity,
        buttons: List<NotificationButton>,
    ): ShownNotification? = bestEffort("showing a notification in $channel") {
        val group = NotificationGroupManager.getInstance().getNotificationGroup(channel)
        // An undeclared group drops the notification and returns null, so the caller gets no
        // handle to dismiss.
        if (group == null) {
            logger.warn { "Notification group '$channel' is not declared; dropping: $title" }
            return@bestEffort null
        }
        val notification = group.createNotification(title, message, severity.toNotificationType())
        for (buttonToAdd in buttons) {
            // Each button runs its callback and then expires the notification, so a single click
            // on any button closes it.
            notification.addAction(object : NotificationAction(buttonToAdd.text()) {
                override fun actionPerformed(event: AnActionEvent, current: Notification) {
                    buttonToAdd.onPerform()
                    current.expire()
                }
            })
        }
        notification.notify(project)
        // The handle handed back to the caller can only expire this notification.
        ExpiringNotification(notification)
    }

    override fun notifyOperatingSystem(title: String, message: String) {
        bestEffort("delivering a system notification") {
            SystemNotifications.getInstance().notify(SYSTEM_NOTIFICATION_NAME, title, message)
        }
    }

    override fun requestIconAttention() {
        // Passing false asks for non-critical attention. The request is posted to the EDT, and
        // this call does not wait for it.
        onEdt("requesting icon attention") { AppIcon.getInstance().requestAttention(project, false) }
    }

    override fun markIcon(needsAction: Boolean) {
        // A false argument never clears the flag; it only reads it. For example, markIcon(true)
        // followed by markIcon(false), with no activation in between, shows the action badge both
        // times.
        if (needsAction) pendingAction.set(true)
        // The value is captured before the EDT hop, so the badge reflects the state at call time
        // even if activation clears the flag before the posted block runs.
        val marked = pendingAction.get()
        onEdt("marking the application icon") {
            val icon = AppIcon.getInstance()
            if (marked) icon.setErrorBadge(project, ACTION_BADGE) else icon.setOkBadge(project, true)
        }
    }

    private fun onEdt(what: String, action: () -> Unit) {
        // Launches in the injected scope, so icon updates not yet run are dropped once that scope
        // is cancelled.
        scope.launch(Dispatchers.EDT) { bestEffort(what, action) }
    }

    /** Runs [action], logging any failure and returning null instead. */
    private fun <T> bestEffort(what: String, action: () -> T): T? = try {
        // Every Throwable is caught and turned into null. Callers with a Unit action simply ignore
        // that null.
        action()
    } catch (error: Throwable) {
        logger.warn(error) { "Reaching the user failed while $what" }
        null
    }

    /**
     * Maps each severity one-to-one onto the platform's notification type.
     */
    private fun NotificationSeverity.toNotificationType(): NotificationType = when (this) {
        NotificationSeverity.INFO -> NotificationType.INFORMATION
        NotificationSeverity.WARNING -> NotificationType.WARNING
        NotificationSeverity.ERROR -> NotificationType.ERROR
    }

    private class ExpiringNotification(private val notification: Notification) : ShownNotification {
        override fun dismiss() {
            // Dismissing does the same thing as a button click: it expires the notification.
            notification.expire()
        }
    }

    private companion object {
        val SYSTEM_NOTIFICATION_NAME = "Acme Assistant"

        /** Badge text shown on the application icon while an action is pending. */
        const val ACTION_BADGE = "!"

        val logger = KotlinLogging.logger {}
    }
}
