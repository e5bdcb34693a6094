package com.welterex.neo.plugin.engine.core.turnusage

import com.welterex.neo.plugin.engine.api.model.TurnTokens
import kotlin.time.Duration

/**
 * A user-turn's usage in one normalized shape.
 */
data class TurnUsage(val tokens: TurnTokens, val duration: Duration, val modelName: String?)
