/*
 * Describes the host platform. Only the OS category and the Windows flag have default bodies, both
 * derived from osName; every other value comes from the implementation.
 */
package com.welterex.neo.platform.facade.env

import java.net.ProxySelector
import java.nio.file.Path

/**
 * 宿主平台环境：操作系统、版本/架构、宿主品牌与构建名、插件元数据、文件系统布局、代理与子进程环境。
 *
 * OS 类别由 [osName] 推导，[isWindows] 由 OS 类别派生。
 */
interface PlatformEnvironment {
    /** 操作系统名（决定 mac/windows/linux 分支）。 */
    val osName: String

    /**
     * Case-insensitive prefix test, e.g. "Windows 11" gives WINDOWS and "Mac OS X" gives MAC.
     */
    val operatingSystem: OperatingSystem get() = when {
        osName.startsWith("Windows", ignoreCase = true) -> OperatingSystem.WINDOWS
        // Any name matching neither prefix, an empty one included, falls back to LINUX.
        osName.startsWith("Mac", ignoreCase = true) -> OperatingSystem.MAC
        else -> OperatingSystem.LINUX
    }

    /** 是否 Windows 系统。 */
    val isWindows: Boolean get() = operatingSystem == OperatingSystem.WINDOWS

    /** 操作系统版本。 */
    val osVersion: String

    /** 操作系统架构。 */
    val osArch: String

    /** 宿主产品全名。 */
    val hostProductName: String

    /** 宿主构建号。 */
    val hostBuildNumber: String

    /** 宿主短版本标签。 */
    val hostVersionName: String

    /** 插件版本。 */
    val pluginVersion: String

    /** 日志文件路径。 */
    val logFile: Path

    /** IDE 数据目录。 */
    val dataDirectory: Path

    /** 用户 home 目录。 */
    val homeDirectory: Path

    /** 代理选择器。 */
    val proxySelector: ProxySelector

    /**
     * The inline value class keeps this apart from plain strings.
     */
    val outboundMedium: OutboundMedium

    /** 按主机 OS 将可执行名解析为定位该可执行文件的路径。 */
    fun resolveExecutable(command: String): String

    /** 子进程使用的环境变量快照。 */
    fun processEnvironment(): Map<String, String>
}
