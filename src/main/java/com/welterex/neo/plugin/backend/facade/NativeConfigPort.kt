package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.welterex.neo.plugin.engine.api.nativeconfig.ProviderStyle

/**
 * Native config 的插件外形：按 vendor 的 wire 知识（方法与参数形状、provider style 预设、
 * 响应与失败解析）由插件自有实现。
 */
interface NativeConfigPort {
    /** 客户端通告的 meta。 */
    val clientMeta: Map<String, Any?>

    /** 远程变更通知的法名，及各法名所属域（[NativeConfigDomain]）。 */
    val changedMethods: Map<String, NativeConfigDomain>

    /** 供应商家族的 provider style 预设。 */
    val providerStyles: List<ProviderStyle>

    /** 按 agent 通告的 meta 解析出支持的域集合。 */
    fun advertisedDomains(agentMeta: Map<*, *>?): Set<NativeConfigDomain>

    /** 解析一帧远程变更通知 params 为命中的法名（调用方再经 [changedMethods] 查域）；未命中返回 null。 */
    fun parseChange(params: Any?): String?

    /** 编码一次 native config 请求为可投递的 [NativeConfigCall]。 */
    fun encode(sessionId: String, request: NativeConfigRequest): NativeConfigCall

    /** 解码响应为 [NativeConfigResult]。 */
    fun decode(request: NativeConfigRequest, answer: Any?): NativeConfigResult

    /** 把 native config 失败的 [code]/[message]/[data] 归一为 [Failure]。 */
    fun failure(code: Int, message: String, data: Any?): Failure
}
