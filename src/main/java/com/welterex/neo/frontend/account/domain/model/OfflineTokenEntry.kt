/*
 * Groups paste progress with guide-expanded and code-copied flags, defaulting to idle and false.
 */
package com.welterex.neo.frontend.account.domain.model

data class OfflineTokenEntry(
    val paste: OfflineTokenPasteStatus = OfflineTokenPasteStatus.Idle,
    val guideExpanded: Boolean = false,
    val codeCopied: Boolean = false,
)
