package com.welterex.neo.platform.facade.workspace

/**
 * A notification on screen. [dismiss] clears it.
 */
interface ShownNotification {
    /** Removes the notification. */
    fun dismiss()
}
