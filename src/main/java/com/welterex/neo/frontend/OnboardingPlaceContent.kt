/*
 * Switches between the onboarding overlay and chat according to the container's active flow,
 * animating that handoff. The shell's UI state never chooses the branch. It only feeds a latch
 * that decides whether leaving onboarding slides forward or cuts instantly.
 */
package com.welterex.neo.frontend

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.frontend.onboarding.OnboardingContainer
import com.welterex.neo.frontend.onboarding.presentation.state.OnboardingUiState
import com.welterex.neo.frontend.onboarding.presentation.ui.OnboardingContent
import com.welterex.neo.ui.foundation.disclosure.OverlayHost
import com.welterex.neo.ui.foundation.disclosure.OverlayHostScope
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import com.welterex.neo.ui.foundation.navigation.NavigationController

/** Two-place shell: the [OverlayHost] exists only while onboarding is active and shows the
 *  onboarding content as its screen; otherwise [chat] is shown. [sheets] registers further
 *  content inside the host scope, on top of the onboarding screen. Defaults to nothing. */
@Composable
fun OnboardingPlaceContent(
    onboarding: OnboardingContainer,
    navigation: NavigationController<PanelRoute>,
    sheets: OverlayHostScope<PanelRoute>.() -> Unit = {},
    chat: @Composable () -> Unit,
) {
    // Each change of active becomes AnimatedContent's new target and selects the branch below.
    val active by onboarding.active.collectAsState()
    val shell by onboarding.shell.uiState.collectAsState()
    // Latches once a Step frame has rendered; only then does leaving onboarding slide.
    val stepShown = remember { mutableStateOf(false) }
    // This assignment runs during composition and nothing resets it. For example, the sequence
    // Step, then a non-Step state, then active false still slides.
    if (shell is OnboardingUiState.Step) stepShown.value = true
    // The spec reads the latch when a transition starts. Entering onboarding, with a target of
    // true, is always instant.
    AnimatedContent(
        targetState = active,
        transitionSpec = {
            if (!targetState && stepShown.value) MotionTransitions.stepSlide(forward = true)
            else EnterTransition.None togetherWith ExitTransition.None
        },
        label = "onboardingToChat",
    ) { showOverlay ->
        if (showOverlay) {
            // While the slide plays, both branches are composed, so this host briefly coexists
            // with chat.
            OverlayHost(navigation = navigation) {
                screen { OnboardingContent(onboarding) }
                sheets()
            }
        } else {
            // Chat stays out of composition for as long as onboarding is active.
            chat()
        }
    }
}
