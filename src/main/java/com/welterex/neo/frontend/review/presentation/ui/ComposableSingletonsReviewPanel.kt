/*
 * Shared composable lambdas for the review panel header: text labels for delete-all and send-all,
 * plus a push icon for send-all, each reading its text from string resources.
 */
package com.welterex.neo.frontend.review.presentation.ui

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The string is looked up each time the lambda is composed, not when the property is created.
 */
internal val deleteAllLabel: @Composable (() -> Unit) = { Text(stringResource("review.header.deleteAll")) }

internal val sendAllLabel: @Composable (() -> Unit) = { Text(stringResource("review.header.sendAll")) }

/** Send-all icon; the passed label is not used. */
internal val sendAllIcon: @Composable ((String) -> Unit) = {
    Icon(key = AllIconsKeys.Vcs.Push, contentDescription = stringResource("review.header.sendAll"))
}
