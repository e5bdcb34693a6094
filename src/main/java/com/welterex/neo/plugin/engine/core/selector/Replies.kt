package com.welterex.neo.plugin.engine.core.selector

/**
 * @property settled ids of the settled replies.
 * @property typing id of the live reply that is still streaming, or null.
 */
data class Replies(
    val settled: Set<String>,
    val typing: String? = null,
)
