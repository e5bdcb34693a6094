package com.welterex.neo.plugin.backend.facade

// 一家 CLI backend 的边界：识别 plus 该 backend 的全套端口。新增一家只建一个实现注册进 registry。
interface Backend {
    // 该 backend 是否识别这段标识（adapter 包名 或 CLI 命令名，自判）。
    fun recognizes(agentPackage: String?): Boolean

    // 该 backend 的全套端口，消费方经 BackendCapability 投影出窄面。
    val ports: BackendPorts
}
