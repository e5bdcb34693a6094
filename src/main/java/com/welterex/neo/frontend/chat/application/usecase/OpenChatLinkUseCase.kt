/*
 * Routes a clicked chat link either to in-tool navigation or to the browser. The texts of the
 * confirmation dialog are resolved through the injected resolver.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.browser.LinkConfirmation
import com.welterex.neo.ui.foundation.text.UiText

/**
 * All three collaborators are fixed per instance, and invoke keeps no state between calls, so one
 * instance can serve repeated clicks.
 */
class OpenChatLinkUseCase(
    private val paths: ToolPathNavigator,
    private val browser: BrowserPort,
    private val resolveText: (UiText) -> String,
) {
    /**
     * Each text is a lambda, so resolveText runs only when the confirmation invokes it, not when
     * the use case is built.
     */
    private val confirmation = LinkConfirmation(
        title = { resolveText(UiText.Resource("ide.link.confirmTitle")) },
        message = { resolveText(UiText.Resource("ide.link.confirmMessage")) },
        open = { resolveText(UiText.Resource("ide.link.open")) },
        cancel = { resolveText(UiText.Resource("ide.link.cancel")) },
    )

    operator fun invoke(uri: String) {
        // A link that resolves to a tool path is navigated to directly; any other
        // URI is opened in the browser behind a link confirmation.
        val target = paths.resolve(uri)
        if (target != null) paths.navigate(target) else browser.open(uri, confirmation)
    }
}
