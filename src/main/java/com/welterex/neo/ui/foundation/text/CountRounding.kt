/*
 * Selects which of compactCount's two approximations a caller uses.
 */
package com.welterex.neo.ui.foundation.text

/** Chooses which count approximation a UI feature has explicitly opted into. */
enum class CountRounding {
    Tenths,
    WholeUnits,
}
