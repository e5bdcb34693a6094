package com.welterex.neo.ui.foundation.text

import androidx.compose.runtime.Immutable
import com.welterex.neo.ui.foundation.Severity

/**
 * A labeled status badge.
 *
 * @property text The badge label shown with the severity color.
 * @property severity The status whose tokens colour the badge.
 */
@Immutable
public data class BadgeSpec(val text: String, val severity: Severity)
