package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.platform.facade.env.OperatingSystem
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader
import java.nio.file.Path

/**
 * 插件分发的 skill-source 配置。[reader] 由本插件供，编排只取用、不持有。
 */
fun interface SkillSourcePort {
    /** 按运行期上下文（操作系统 / home / 环境）构建分发源读取端口。 */
    fun reader(
        operatingSystem: OperatingSystem,
        homeDirectory: Path,
        environment: Map<String, String>,
    ): SkillListReader
}
