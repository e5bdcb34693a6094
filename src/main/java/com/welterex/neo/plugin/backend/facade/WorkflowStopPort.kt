package com.welterex.neo.plugin.backend.facade

/**
 * [WorkflowStopOutcome] 的 wire 编解：插件拥有 `{sessionId, runKey}` 的 RPC 载体构造 +
 * 回执 → 四态解析。core 只经本端口取法名 / 编解码，自身不带字面厂商 RPC 法名。
 */
interface WorkflowStopPort {
    /** 停后台子任务的 ACP 扩展法名。 */
    val method: String

    /** 构造 `{sessionId, runKey}` RPC params（插件拥有 vendor 键名，core 不持有字面键）。 */
    fun parameters(sessionId: String, runKey: String): Map<String, Any?>

    /** 把 workflow RPC 回执解析为四态。 */
    fun parse(answer: Map<*, *>?): WorkflowStopOutcome
}
