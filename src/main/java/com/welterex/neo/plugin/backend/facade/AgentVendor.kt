/*
 * Binds each known vendor's ACP adapter package to the CLI command and the environment variable
 * that holds that CLI's path.
 */
package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.backend.facade.launch.UserCliPath

// 已知 agent vendor：把"包名 ↔ CLI 命令 + 路径 env"绑成一表。
enum class AgentVendor(
    val adapterPackage: String,
    val cliPath: UserCliPath,
) {
    CLAUDE("@agentclientprotocol/claude-agent-acp", UserCliPath("claude", "CLAUDE_CODE_EXECUTABLE")),
    CODEX("@agentclientprotocol/codex-acp", UserCliPath("codex", "CODEX_PATH")),
    ;

    /**
     * Matching is exact string equality on adapterPackage, so a null or differently spelled
     * package yields null.
     */
    companion object {
        // adapter 包名 → vendor；未知包名(未注册后端) → null，由调用方自行处理。
        fun ofBackendPackage(backendPackage: String?): AgentVendor? = entries.firstOrNull { it.adapterPackage == backendPackage }
    }
}
