package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import java.nio.file.Path

// catalog 端口：自构一条 registry entry。
interface CatalogEntryPort {
    // 默认 entry（catalog builtin 种子）。
    val defaultEntry: AgentConfigEntry

    // 按环境、home 与命令解析投影为领域 Agent。
    fun agent(
        environment: Map<String, String>,
        home: Path,
        resolve: (String) -> String,
    ): Agent
}
