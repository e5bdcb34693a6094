/*
 * Ties each tool-call display status to a localized label resource key, so the UI can read the
 * label straight from the enum value.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

enum class ToolCallDisplayStatus(val label: UiText) {
    RUNNING(UiText.Resource("tool.status.running")),
    AWAITING_CONFIRMATION(UiText.Resource("tool.status.awaitingConfirmation")),
    FAILED(UiText.Resource("tool.status.failed")),
    CANCELLED(UiText.Resource("tool.status.cancelled")),
}
