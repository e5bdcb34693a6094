/*
 * Holds one permission choice for display; only id and label are required, and the glyph defaults
 * to NONE.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

data class PermissionOptionUiState(
    val id: String,
    val label: UiText,
    val description: UiText? = null,
    val glyph: PermissionOptionGlyph = PermissionOptionGlyph.NONE,
)
