/*
 * Scrolls a choice column so its options list starts at the top.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.ScrollState

/**
 * Animates the column so the options list's top edge, as reported by [optionsTop], sits at the
 * viewport top.
 */
internal suspend fun scrollToOptionsTop(scroll: ScrollState, optionsTop: () -> Int) {
    // The lambda is read when the scroll starts, so the target uses the latest layout offset.
    scroll.animateScrollTo(optionsTop())
}
