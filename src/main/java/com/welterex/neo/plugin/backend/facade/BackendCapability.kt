/*
 * Keys the port map inside BackendPorts: each case is a singleton data object, so it is a stable
 * map key, and its type parameter fixes the port interface that a lookup returns.
 */
package com.welterex.neo.plugin.backend.facade

// 可选端口的类型化键：每个 case 以类型参数钉死其端口接口，装配期 register(key, port) 的 port: T 在编译期校验。
sealed interface BackendCapability<T : Any> {
    /**
     * A backend that never registers a capability gets null from BackendPorts.get for it, so every
     * consumer must handle an absent port.
     */
    data object RuleSource : BackendCapability<RuleSourcePort>

    data object SkillSource : BackendCapability<SkillSourcePort>

    data object McpCli : BackendCapability<McpCliPort>

    data object LaunchEnvironment : BackendCapability<LaunchEnvironmentPort>

    data object CatalogEntry : BackendCapability<CatalogEntryPort>

    data object ChatIntercepts : BackendCapability<ChatInterceptPort>

    data object AgentTurnMeta : BackendCapability<AgentTurnMetaPort>

    data object CustomAnswerMeta : BackendCapability<CustomAnswerMetaPort>

    data object TurnTokensMeta : BackendCapability<TurnTokensMetaPort>

    data object WorkflowStop : BackendCapability<WorkflowStopPort>

    data object AccountToken : BackendCapability<AccountTokenPort>

    // diff accept/reject 归一端口。
    data object DiffNormalizer : BackendCapability<DiffNormalizerPort>

    // 原生配置源（model+effort）端口。
    data object NativeConfig : BackendCapability<NativeConfigPort>
}
