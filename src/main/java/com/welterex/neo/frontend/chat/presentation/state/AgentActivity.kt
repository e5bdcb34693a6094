/*
 * Lists what the agent can be doing, each value carrying a UiText resource key as its label.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

/** What the agent is doing. */
enum class AgentActivity(val label: UiText) {
    AWAITING_RESPONSE(UiText.Resource("message.activity.awaitingResponse")),
    RUNNING_TOOL(UiText.Resource("message.activity.runningTool")),
    CANCELLING(UiText.Resource("message.activity.cancelling")),
}
