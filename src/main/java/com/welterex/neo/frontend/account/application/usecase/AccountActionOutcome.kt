/*
 * Models the two effects an account action hands to the host: opening a page by URL or copying
 * text.
 */
package com.welterex.neo.frontend.account.application.usecase

/**
 * Result of a requested account action that only the host can fulfil: opening a page or
 * copying text to the clipboard.
 */
sealed interface AccountActionOutcome {
    data class OpenPage(val url: String) : AccountActionOutcome
    data class CopyToClipboard(val text: String) : AccountActionOutcome
}
