/*
 * Exposes a plugin's fixed chat intercept and transform rule lists through ChatInterceptPort,
 * returning each as given.
 */
package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.engine.core.ChatElementIntercept
import com.welterex.neo.plugin.engine.core.ChatElementTransform

/**
 * 插件自带的渐进式聊天展示（chat-interception）拦截 + 转换规则：
 * intercept / transform 原样平铺成两张列表，经 [ChatInterceptPort] 提供。
 */
class ChatIntercepts(
    private val intercepts: List<ChatElementIntercept>,
    private val transforms: List<ChatElementTransform> = emptyList()
) : ChatInterceptPort {
    override fun intercepts(): List<ChatElementIntercept> = intercepts
    /**
     * Returns an empty list when no transforms are passed.
     */
    override fun transforms(): List<ChatElementTransform> = transforms
}
