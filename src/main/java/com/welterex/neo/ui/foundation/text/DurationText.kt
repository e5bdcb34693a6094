/*
 * Maps a duration to a UiText resource key plus numeric arguments for MessageBundle to format,
 * choosing the key by magnitude. Only the sub-ten-second tier keeps a fractional value, computed
 * exactly with BigDecimal.
 */
package com.welterex.neo.ui.foundation.text

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * The same approximation for durations: milliseconds below a second, seconds with
 * up to two decimals below ten seconds, whole seconds below a minute, then minutes
 * and seconds, then hours and minutes.
 */
fun durationText(duration: Duration): UiText = when {
    duration < 1.seconds -> UiText.Resource("foundation.duration.milliseconds", listOf(duration.inWholeMilliseconds))
    duration < 10.seconds -> UiText.Resource("foundation.duration.seconds", listOf(secondsWithTwoDecimals(duration)))
    duration < 1.minutes -> UiText.Resource("foundation.duration.seconds", listOf(duration.inWholeSeconds))
    // Minutes and seconds are truncated components, so 90.9 seconds gives 1 and 30, and a zero
    // seconds part switches to the minutes-only key.
    duration < 1.hours -> duration.toComponents { minutes, seconds, _ ->
        if (seconds == 0) UiText.Resource("foundation.duration.minutes", listOf(minutes))
        else UiText.Resource("foundation.duration.minutesSeconds", listOf(minutes, seconds))
    }
    else -> duration.toComponents { hours, minutes, _, _ ->
        if (minutes == 0) UiText.Resource("foundation.duration.hours", listOf(hours))
        else UiText.Resource("foundation.duration.hoursMinutes", listOf(hours, minutes))
    }
}

private fun secondsWithTwoDecimals(duration: Duration): BigDecimal {
    // Milliseconds are read at scale 3 and then rounded half up, so 1,235 ms becomes 1.24 and
    // 2,500 ms strips to 2.5.
    return BigDecimal.valueOf(duration.inWholeMilliseconds, 3)
        .setScale(2, RoundingMode.HALF_UP)
        .stripTrailingZeros()
}
