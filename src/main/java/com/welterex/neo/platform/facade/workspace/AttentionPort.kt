/*
 * Draws the user's attention in several ways: in-app notifications with optional buttons,
 * operating-system notifications, and icon marking. A state flow reports whether the application
 * is active.
 */
package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.StateFlow

interface AttentionPort {
    val applicationActive: StateFlow<Boolean>

    /**
     * The result is nullable, so callers must handle getting no shown notification back.
     */
    fun notify(
        channel: String,
        title: String,
        message: String,
        severity: NotificationSeverity,
        buttons: List<NotificationButton> = emptyList(),
    ): ShownNotification?

    fun notifyOperatingSystem(
        title: String,
        message: String,
    )

    fun requestIconAttention()

    fun markIcon(needsAction: Boolean)
}
