/*
 * Lets a backend contribute its own chat-element intercepts and cross-turn transforms.
 */
package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.engine.core.ChatElementIntercept
import com.welterex.neo.plugin.engine.core.ChatElementTransform

// 聊天元素拦截端口：engine 渲染时绑定，backend 把它的工具投影为卡片。
interface ChatInterceptPort {
    /**
     * chatIntercepts appends these after the generic permission placeholder.
     */
    fun intercepts(): List<ChatElementIntercept>

    // 跨轮聚合 transform（连续同类工具块 → 折叠组）。
    fun transforms(): List<ChatElementTransform>
}
