/*
 * Shortens a count either by half-up rounding in integer tenths or by truncating to whole
 * thousands or millions, with the mode chosen per call.
 */
package com.welterex.neo.ui.foundation.text

/** Thresholds for compact counts. */
private const val THOUSAND = 1_000L
private const val MILLION = 1_000_000L

/** Tenths of a count are the smallest unit kept by [CountRounding.Tenths]. */
private const val TENTHS_IN_UNIT = 10L

/**
 * The approximate form of a count: deliberately lossy, grouping by
 * successive thousands and rounding.
 */
fun compactCount(count: Long, rounding: CountRounding = CountRounding.Tenths): String =
    when (rounding) {
        CountRounding.Tenths -> tenthsCount(count)
        CountRounding.WholeUnits -> wholeUnitsCount(count)
    }

private fun tenthsCount(count: Long): String {
    if (count < THOUSAND) return count.toString()
    // Round in units of a tenth of a thousand/million to keep the
    // fraction and avoid floats entirely.
    val thousandTenths = roundedTenths(count, THOUSAND)
    // Rounding can carry into the next unit: 999,950 rounds to 10000 thousand-tenths, so it
    // switches to millions and prints 1m.
    return if (thousandTenths < TENTHS_IN_UNIT * THOUSAND) withTenths(thousandTenths, "k")
    else withTenths(roundedTenths(count, MILLION), "m")
}

/** Converts [count] to tenths of [unit], rounding half up by the remainder. */
private fun roundedTenths(count: Long, unit: Long): Long {
    val step = unit / TENTHS_IN_UNIT
    // For 1,250 in thousands there are 12 steps of 100, and the remainder 50 doubled reaches the
    // step, so the result is 13 and prints 1.3k.
    return count / step + if (count % step * 2 >= step) 1 else 0
}

private fun withTenths(tenths: Long, suffix: String): String {
    val whole = tenths / TENTHS_IN_UNIT
    val fraction = tenths % TENTHS_IN_UNIT
    return if (fraction == 0L) "$whole$suffix" else "$whole.$fraction$suffix"
}

private fun wholeUnitsCount(count: Long): String = when {
    count >= MILLION -> "${count / MILLION}m"
    count >= THOUSAND -> "${count / THOUSAND}k"
    // Counts from 1 to 999 print as they are, so 500 gives 500, while zero and
    // negatives print 0.
    count > 0 -> count.toString()
    else -> "0"
}
