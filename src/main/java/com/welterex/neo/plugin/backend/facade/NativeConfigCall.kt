package com.welterex.neo.plugin.backend.facade

/**
 * 一次 native config 调用的**纯数据**请求体：方法名 + 已组好 wire 的参数键值。
 */
data class NativeConfigCall(
    val method: String,
    val params: Map<String, Any?>,
)
