@file:JvmName("OnboardingEffectKt")

package com.welterex.neo.frontend.onboarding.presentation.effect

import com.welterex.neo.frontend.account.application.usecase.AccountActionOutcome
import java.net.URI

/** Maps an account action outcome onto the matching onboarding effect. */
internal fun AccountActionOutcome.toOnboardingEffect(): OnboardingEffect = when (this) {
    is AccountActionOutcome.OpenPage -> OnboardingEffect.OpenAccountPage(URI(url))
    is AccountActionOutcome.CopyToClipboard -> OnboardingEffect.CopyToClipboard(text)
}
