package com.welterex.neo.ui.foundation.expansion

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

/**
 * Empty on purpose: consumes no scroll, leaving all of it to the outer scrollable.
 */
internal object PassThroughScroll : NestedScrollConnection
