/*
 * Pairs two UiText messages for the not-supported and unavailable cases.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import com.welterex.neo.ui.foundation.text.UiText

internal data class InventorySectionText(
    val notSupported: UiText,
    val unavailable: UiText,
)
