package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.platform.facade.env.PlatformEnvironment

/**
 * agent 进程启动环境的构造端口：由插件注入，按平台给出子进程环境变量。
 */
fun interface LaunchEnvironmentPort {
    /** 按 [platform] 构造启动环境。 */
    fun environment(platform: PlatformEnvironment): Map<String, String>
}
