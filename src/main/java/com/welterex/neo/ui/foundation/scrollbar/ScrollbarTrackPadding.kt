package com.welterex.neo.ui.foundation.scrollbar

import androidx.compose.foundation.layout.PaddingValues
import org.jetbrains.jewel.ui.component.styling.ScrollbarVisibility

/**
 * Proxy for [ScrollbarVisibility.trackPaddingExpanded].
 */
val ScrollbarVisibility.expandedTrackPadding: PaddingValues
    get() = trackPaddingExpanded
