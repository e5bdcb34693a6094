package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.engine.api.model.TurnTokens

/**
 * 本轮 token 用量从回合响应 vendor `_meta` 提取，由插件提供，engine 只收端口、不认 vendor。
 */
fun interface TurnTokensMetaPort {
    /** 从回合响应 meta 取 token 用量；取不到 → null。 */
    fun turnTokens(meta: Map<String, Any?>?): TurnTokens?
}
