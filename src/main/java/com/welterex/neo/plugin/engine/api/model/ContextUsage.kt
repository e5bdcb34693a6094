package com.welterex.neo.plugin.engine.api.model

/**
 * Context window usage for a session: how many tokens are in context vs the model's token capacity.
 *
 * [ContextUsedTokens] counts tokens in context; [ContextWindowTokens] is the active context-window capacity.
 *
 * @property usedTokens The number of tokens currently in the active context window.
 * @property contextWindowTokens The total token capacity of the active context window.
 */
data class ContextUsage internal constructor(
    val usedTokens: ContextUsedTokens,
    val contextWindowTokens: ContextWindowTokens,
)
