// Stand-ins for the IDE platform's system facts and path helpers, read from the JVM.
package com.intellij.openapi.util

object SystemInfo {
    @JvmField val OS_NAME: String = System.getProperty("os.name")
    @JvmField val OS_VERSION: String = System.getProperty("os.version")
    @JvmField val OS_ARCH: String = System.getProperty("os.arch")
    @JvmField val isMac: Boolean = OS_NAME.startsWith("Mac")
    @JvmField val isWindows: Boolean = OS_NAME.startsWith("Windows")
    @JvmField val isLinux: Boolean = OS_NAME.startsWith("Linux")
}

class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
}
