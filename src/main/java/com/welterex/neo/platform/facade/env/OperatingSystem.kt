package com.welterex.neo.platform.facade.env

/** 宿主操作系统类别，由 [PlatformEnvironment.operatingSystem] 从 [PlatformEnvironment.osName] 解析得出。 */
enum class OperatingSystem { MAC, WINDOWS, LINUX }
