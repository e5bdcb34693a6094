package com.welterex.neo.frontend.agent.presentation.ui

import androidx.compose.runtime.Composable

import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Placeholder text for the agents search field. */
internal val AgentsSearchPlaceholder: @Composable () -> Unit = {
    Text(stringResource("agents.search"))
}

/** Leading icon for the agents search field. */
internal val AgentsSearchIcon: @Composable () -> Unit = {
    Icon(AllIconsKeys.Actions.Find, contentDescription = null)
}
