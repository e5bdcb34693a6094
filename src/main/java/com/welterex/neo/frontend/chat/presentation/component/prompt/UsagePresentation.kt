package com.welterex.neo.frontend.chat.presentation.component.prompt

import com.welterex.neo.ui.foundation.Severity

/** What the usage display shows: the percent text, its tooltip, the fill fraction, and its [Severity]. */
internal data class UsagePresentation(val percent: String, val usage: UsageTooltip, val fraction: Float, val severity: Severity)
