/*
 * Wraps a percentage that can only be built through ofPercent, so it always lies between 0 and
 * 100.
 */
package com.welterex.neo.account

/** The remaining share of a limit, in percent from 0 to 100. */
@JvmInline
value class RemainingShare private constructor(val percent: Int) {
    companion object {
        private val RANGE = 0..100
        /**
         * Inputs outside the range, such as -1 or 101, give null.
         */
        fun ofPercent(percent: Int): RemainingShare? = if (percent in RANGE) RemainingShare(percent) else null
    }
}
