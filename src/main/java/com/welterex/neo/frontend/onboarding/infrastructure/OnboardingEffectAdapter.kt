/*
 * Turns each one-shot onboarding effect from the flow into a platform call: opening a URI in the
 * system browser, or writing text to the clipboard. Nothing is collected until start is called,
 * and collection lives and ends with the caller's scope.
 */
package com.welterex.neo.frontend.onboarding.infrastructure

import com.welterex.neo.frontend.onboarding.presentation.effect.OnboardingEffect
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Effect collector/adapter (infrastructure). Runs the one-shot effects the domain
 * model emits on the platform seams — browser + clipboard.
 *
 * A sealed-`when` over a sealed effect type, no Compose.
 * Collects in the given scope, so it cancels with that scope.
 */
class OnboardingEffectAdapter(
    private val effects: Flow<OnboardingEffect>,
    private val browser: BrowserPort,
    private val clipboard: ClipboardPort,
) {
    fun start(scope: CoroutineScope) {
        scope.launch {
            // Effects are handled one at a time in emission order, so a slow browser or clipboard
            // call delays the next effect.
            effects.collect { effect ->
                when (effect) {
                    is OnboardingEffect.OpenAccountPage -> browser.openInSystemBrowser(effect.uri.toString())
                    is OnboardingEffect.CopyToClipboard -> clipboard.write(effect.text)
                }
            }
        }
    }
}
