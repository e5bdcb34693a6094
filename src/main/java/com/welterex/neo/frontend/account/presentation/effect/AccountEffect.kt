/*
 * One-off account effects: open a page URL or copy text.
 */
package com.welterex.neo.frontend.account.presentation.effect

sealed interface AccountEffect {
    data class OpenPage(val url: String) : AccountEffect
    data class CopyToClipboard(val text: String) : AccountEffect
}
