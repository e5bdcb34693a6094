/*
 * Executes each account effect from the flow against a platform port, opening a URL in the system
 * browser or writing text to the clipboard, one effect at a time in emission order.
 */
package com.welterex.neo.frontend.account.infrastructure

import com.welterex.neo.frontend.account.presentation.effect.AccountEffect
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects the account effect flow and executes each effect against the
 * platform ports.
 */
class AccountEffectAdapter(
    private val effects: Flow<AccountEffect>,
    internal val browser: BrowserPort,
    internal val clipboard: ClipboardPort,
) {
    /**
     * Nothing runs until start is called, and each call launches another collector in the given
     * scope that lasts until the scope is cancelled or the flow ends.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            effects.collect { effect ->
                when (effect) {
                    is AccountEffect.OpenPage -> browser.openInSystemBrowser(effect.url)
                    is AccountEffect.CopyToClipboard -> clipboard.write(effect.text)
                }
            }
        }
    }
}
