/*
 * Rejects an outcome with a negative measured duration, a blank failure detail, or a negative
 * token count on success.
 */
@file:JvmName("EventOutcomeKt")

package com.welterex.neo.telemetry

/** Every event states what it declared. */
internal fun EventOutcome.requireStated() {
    // Read into a local so the null check smart-casts it.
    val measured = duration
    require(measured == null || !measured.isNegative()) { "A measured duration is never negative" }
    when (this) {
        is EventOutcome.Failed -> require(detail.isNotBlank()) {
            "A failure detail must describe the failure"
        }
        is EventOutcome.Succeeded -> tokens?.requireStated()
        is EventOutcome.Cancelled,
        is EventOutcome.Interrupted,
        -> Unit
    }
}

private fun TokenUsage.requireStated() {
    // Null counts are skipped and zero passes.
    listOfNotNull(inputTokens, outputTokens, totalTokens).forEach { count ->
        require(count >= 0) { "A token count is never negative" }
    }
}
