package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.backend.facade.launch.vendorLaunchEnvironment

/**
 * 按 agent 启动参数与 [platform] 计算子进程环境：以 [inherited] 为基础，委托 [vendorLaunchEnvironment] 处理。
 */
fun AgentConfigEntry.launchEnvironment(inherited: Map<String, String>, platform: PlatformEnvironment): Map<String, String> =
    vendorLaunchEnvironment(args, inherited, platform)
