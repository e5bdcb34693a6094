/*
 * Turns an instant into a coarse age label and keeps that label current in Compose.
 * relativeTimeText picks the first unit that the age falls below and truncates the count toward
 * zero. rememberRelativeTime seeds its state with that text, then loops: it sleeps until elapsed
 * time reaches the next whole-minute boundary and recomputes, so the label changes at most once
 * per minute. The loop restarts when the instant changes and ends when the caller leaves
 * composition.
 */
package com.welterex.neo.ui.foundation.time

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.delay

private const val DAYS_PER_WEEK = 7
private val ONE_MINUTE: Duration = 1.minutes
private val ONE_HOUR: Duration = 1.hours
private val ONE_DAY: Duration = 1.days
private val ONE_WEEK: Duration = DAYS_PER_WEEK.days

/**
 * Remembers a compact, self-refreshing distance from [instant] to now,
 * resolved to a string.
 *
 * The refresh timer sleeps until the elapsed time reaches the next whole
 * minute instead of polling; a null [instant] is computed once and never
 * refreshed.
 */
@Composable
fun rememberRelativeTime(instant: Instant?): String {
    val text by produceState(
        initialValue = relativeTimeText(instant, Clock.System.now()),
        key1 = instant,
    ) {
        // The initial value was computed during composition, so it is recomputed here in case the
        // clock moved before the coroutine started.
        value = relativeTimeText(instant, Clock.System.now())
        val target = instant ?: return@produceState
        while (true) {
            val elapsed = Clock.System.now() - target
            // For 125 s elapsed, 125000 mod 60000 = 5000, so it sleeps 55 s and wakes at 3
            // minutes; mod keeps the remainder non-negative for future instants.
            delay(ONE_MINUTE - (elapsed.inWholeMilliseconds.mod(ONE_MINUTE.inWholeMilliseconds)).milliseconds)
            value = relativeTimeText(instant, Clock.System.now())
        }
    }
    return text.asString()
}

/**
 * Describes [instant] relative to [now] as a text resource: now, minutes,
 * hours, days or weeks ago, or unknown when no instant is available.
 */
fun relativeTimeText(instant: Instant?, now: Instant): UiText {
    if (instant == null) return UiText.Resource("foundation.time.unknown")
    val age = now - instant
    return when {
        // A future instant gives a negative age, which lands here.
        age < ONE_MINUTE -> UiText.Resource("foundation.time.now")
        age < ONE_HOUR -> UiText.Resource("foundation.time.minutesAgo", listOf(age.inWholeMinutes))
        age < ONE_DAY -> UiText.Resource("foundation.time.hoursAgo", listOf(age.inWholeHours))
        // inWholeDays truncates, so 6 days 23 hours shows 6, and 13 days falls through to 13 / 7 =
        // 1 week.
        age < ONE_WEEK -> UiText.Resource("foundation.time.daysAgo", listOf(age.inWholeDays))
        else -> UiText.Resource("foundation.time.weeksAgo", listOf(age.inWholeDays / DAYS_PER_WEEK))
    }
}
