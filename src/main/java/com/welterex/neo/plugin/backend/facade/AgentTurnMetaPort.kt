package com.welterex.neo.plugin.backend.facade

// agent turn meta 端口：读 agent turn 帧的"子代理 turn 在跑"标记。engine 消费、backend 包填真实键。
interface AgentTurnMetaPort {
    // meta 里"子代理 turn 在跑"标记；无法判定时为 null。
    fun turnRunning(meta: Map<String, Any?>?): Boolean?
}
