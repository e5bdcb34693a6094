/*
 * Defines a notification button with lazily produced label text and an action run when it is
 * pressed.
 */
package com.welterex.neo.platform.facade.workspace

class NotificationButton(
    val text: () -> String,
    val onPerform: () -> Unit,
)
