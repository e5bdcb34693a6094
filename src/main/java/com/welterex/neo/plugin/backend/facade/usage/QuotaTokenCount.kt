/*
 * Reads one turn's token usage from a metadata map, where it sits in a token_count map inside a
 * quota map, and converts it into TurnTokens. Input and output counts are required. Cache-read,
 * cache-write and reasoning counts are optional, and the cache-write key is supplied by the
 * constructor. If every count that is present is zero, the result is null.
 */
package com.welterex.neo.plugin.backend.facade.usage

import com.welterex.neo.plugin.backend.facade.TurnTokensMetaPort
import com.welterex.neo.plugin.engine.api.model.TokenCount
import com.welterex.neo.plugin.engine.api.model.TurnTokens

internal class QuotaTokenCount(private val cacheWriteKey: String) : TurnTokensMetaPort {
  override fun turnTokens(meta: Map<String, Any?>?): TurnTokens? {
    // Returns null if the metadata is null or if either nested level is missing or is not a map.
    val usage = (meta?.get(QUOTA_KEY) as? Map<*, *>)?.get(TOKEN_COUNT_KEY) as? Map<*, *>
      ?: return null
    val input = usage.parseCount(INPUT_KEY) ?: return null
    val output = usage.parseCount(OUTPUT_KEY) ?: return null
    val tokens = TurnTokens(
      input,
      output,
      usage.parseCount(CACHE_READ_KEY),
      usage.parseCount(cacheWriteKey),
      usage.parseCount(REASONING_KEY),
    )
    return tokens.takeIf { !it.isEmpty() }
  }

  /**
   * Null counts are skipped, so input 0, output 0 and null for the rest counts as empty.
   */
  private fun TurnTokens.isEmpty(): Boolean =
    listOf(input, output, cacheRead, cacheWrite, reasoning)
      .filterNotNull()
      .all { it.value == 0L }

  /**
   * Only Int or Long values are handed to TokenCount.parse; a value of any other type, such as a
   * Double or a String, gives null.
   */
  private fun Map<*, *>.parseCount(key: String): TokenCount? =
    when (val value = get(key)) {
      is Int -> TokenCount.parse(value.toLong())
      is Long -> TokenCount.parse(value)
      else -> null
    }

  private companion object {
    const val QUOTA_KEY = "quota"
    const val TOKEN_COUNT_KEY = "token_count"
    const val INPUT_KEY = "inputTokens"
    const val OUTPUT_KEY = "outputTokens"
    const val CACHE_READ_KEY = "cachedInputTokens"
    const val REASONING_KEY = "reasoningOutputTokens"
  }
}
