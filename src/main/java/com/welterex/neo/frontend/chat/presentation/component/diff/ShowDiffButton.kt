/*
 * Shows an icon button with the diff action icon that runs onClick when pressed. One localized
 * string serves as the icon's content description and as the text in the trailing content lambda.
 */
package com.welterex.neo.frontend.chat.presentation.component.diff

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * This resource key is looked up twice through stringResource, so the description and the text
 * always match.
 */
private const val SHOW_DIFF = "changes.showDiff"

/**
 * The Changes-tab "show diff" icon button.
 */
@Composable
fun ShowDiffButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconActionButton(
        AllIconsKeys.Actions.Diff,
        stringResource(SHOW_DIFF),
        onClick,
        modifier = modifier,
        tooltip = ComposableSingletonsShowDiffButton.showDiffTooltip,
    )
}
