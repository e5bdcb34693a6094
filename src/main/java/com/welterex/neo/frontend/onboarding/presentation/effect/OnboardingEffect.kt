package com.welterex.neo.frontend.onboarding.presentation.effect

import java.net.URI

/**
 * One-shot signal from onboarding to the platform runtime, which performs the matching platform
 * action instead of reducing it into UI state.
 */
sealed interface OnboardingEffect {
    /** Opens the account page at [uri]. */
    data class OpenAccountPage(val uri: URI) : OnboardingEffect

    /** Copies [text] to the clipboard. */
    data class CopyToClipboard(val text: String) : OnboardingEffect
}
