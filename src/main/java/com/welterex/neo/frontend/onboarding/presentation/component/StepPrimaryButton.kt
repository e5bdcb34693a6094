/*
 * Draws a step's single primary action as a Jewel DefaultButton. A click sends the step's own
 * action value of type A to the caller's handler, so each step can use its own action type.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.onboarding.presentation.state.StepPrimary
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString

import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/**
 * The single primary action a step offers. While busy the label shimmers and the button
 * is disabled.
 */
@Composable
fun <A> StepPrimaryButton(primary: StepPrimary<A>, onAction: (A) -> Unit) {
    // The click lambda is rebuilt only when primary or onAction changes. It reads primary.action
    // from the captured primary when clicked.
    val onClick = remember(primary, onAction) { { onAction(primary.action) } }
    // The button is enabled only when enabled is true and busy is false, so enabled=true with
    // busy=true still gives a disabled button.
    DefaultButton(
        onClick = onClick,
        modifier = Modifier.testTag("onboarding.primary"),
        enabled = primary.enabled && !primary.busy,
    ) {
        // The busy flag also picks the label style: ShimmerText while busy, plain Text otherwise,
        // with the same label in both.
        if (primary.busy) {
            ShimmerText(text = primary.label.asString())
        } else {
            Text(primary.label.asString())
        }
    }
}
