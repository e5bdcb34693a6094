/*
 * Converts token counts into a whole-number percentage for display.
 */
@file:JvmName("ContextUsageStateKt")

package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.ContextUsage
import kotlin.math.roundToInt

/**
 * Share of the context window in use as a percentage: `used / window`,
 * clamped to `[0, 1]`, times 100, rounded to the nearest integer.
 */
internal fun ContextUsage.displayPercent(): Int {
    // For example, 1234 of 8000 gives 0.15425, which becomes 15. A count of 9000 of 8000 clamps to
    // 1.0 and gives 100.
    val raw = usedTokens.value.toDouble() / contextWindowTokens.value.toDouble()
    val clamped = raw.coerceIn(0.0, 1.0) * 100.0
    return clamped.roundToInt()
}
