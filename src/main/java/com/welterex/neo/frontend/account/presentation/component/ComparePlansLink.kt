/*
 * Shows the plan-comparison link with Jewel's ExternalLink. Its default label comes from the
 * "account.plans.compare" resource, and the caller's onClick decides what happens on click.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.ui.component.ExternalLink

/** External link for comparing plans. */
@Composable
fun ComparePlansLink(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = stringResource("account.plans.compare"),
) {
    // The test tag is added after the caller's modifier, so it is always set.
    ExternalLink(
        text = label,
        onClick = onClick,
        modifier = modifier.testTag("planCard.comparePlans"),
    )
}
