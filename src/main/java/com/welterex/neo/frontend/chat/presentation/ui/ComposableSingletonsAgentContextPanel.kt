/*
 * Holds one shared composable that draws an AgentContextPanel tab label as text, so every tab
 * reuses the same lambda instance.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

/** Label slot content for the AgentContextPanel tabs. Zero capture. */
internal object ComposableSingletonsAgentContextPanel {
    /**
     * The tab picks the string resource key, so the label text changes with the tab passed in.
     */
    val tabLabelLambda: @Composable (AgentContextTab) -> Unit = { tab ->
        Text(stringResource(tabLabelKey(tab)))
    }
}
