package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.ui.foundation.text.UiText

/** One action offered on a notification. */
class WorkspaceNotificationButton(
    val text: UiText,
    val onPerform: () -> Unit,
)
