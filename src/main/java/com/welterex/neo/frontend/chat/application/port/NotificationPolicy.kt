/*
 * Filters agent notifications by kind through switches that all default to on; requestAttention
 * and markIcon travel with the policy, but allows never reads them.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.AgentNotification

/** Which requests demand the user's attention, and how it is surfaced. */
data class NotificationPolicy(
    val notifyOnFinish: Boolean = true,
    val notifyOnInputNeeded: Boolean = true,
    val notifyOnFailure: Boolean = true,
    val requestAttention: Boolean = true,
    val markIcon: Boolean = true,
) {
    /**
     * Failed turns and ended sessions share the single notifyOnFailure switch.
     */
    fun allows(notification: AgentNotification): Boolean = when (notification) {
        is AgentNotification.TurnFinished -> notifyOnFinish
        is AgentNotification.InputRequired -> notifyOnInputNeeded
        is AgentNotification.TurnFailed, is AgentNotification.SessionEnded -> notifyOnFailure
    }
}
