/*
 * Shows what the agent is doing while a turn runs: a pulsing working dot and the activity's label
 * with a shimmer.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.presentation.state.AgentActivity
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.theme.NeoColors

/**
 * Keeps no state of its own: each recomposition draws from the given activity alone, so a new
 * activity replaces the label at once.
 */
@Composable
internal fun AgentActivityIndicator(
    activity: AgentActivity,
    modifier: Modifier = Modifier,
) {
    // The test tag lets UI tests find the indicator, and the dot and label sit centred on one
    // line, spaced by the related-items gap.
    Row(
        modifier = modifier.testTag("chat-agent-activity"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(ChatSpacing.Related),
    ) {
        StatusDot(color = NeoColors.working, pulse = true)
        // The label is resolved to text in the current composition and held to one line, so a long
        // activity never makes the row taller.
        ShimmerText(activity.label.asString(), maxLines = 1)
    }
}
