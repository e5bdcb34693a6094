package com.welterex.neo.telemetry

/** What tokens an event consumed. Null means nobody reported it. */
data class TokenUsage(
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val totalTokens: Long? = null,
)
