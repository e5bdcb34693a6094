package com.welterex.neo.plugin.backend.facade

/**
 * Workflow「停止后台子任务」的四态结果：已停，或三种拒停细因（[Refused]）。
 * 厂商 RPC 的编/解码由 [WorkflowStopPort] 承担，core 只认本厂商中立的纯数据结果。
 */
sealed interface WorkflowStopOutcome {
    /** 已停止。 */
    data object Stopped : WorkflowStopOutcome

    /** 未在运行。 */
    data object NotRunning : Refused

    /** 找不到对应 run。 */
    data object NotFound : Refused

    /** 停止失败，附可选原因。 */
    data class Failed(val reason: String?) : Refused

    /** 未停的各种情形。 */
    sealed interface Refused : WorkflowStopOutcome
}
