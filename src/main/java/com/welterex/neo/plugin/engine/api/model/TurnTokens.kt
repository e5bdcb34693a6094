/*
 * Counts a turn's input and output tokens, where cache and reasoning counts may be absent.
 */
package com.welterex.neo.plugin.engine.api.model

data class TurnTokens(
    val input: TokenCount,
    val output: TokenCount,
    val cacheRead: TokenCount?,
    val cacheWrite: TokenCount?,
    val reasoning: TokenCount?,
)
