// Stand-in for the IDE platform's proxy settings: the JVM's default proxy selector.
package com.intellij.util.net

import java.net.ProxySelector

class JdkProxyProvider private constructor() {
    val proxySelector: ProxySelector get() = ProxySelector.getDefault()

    companion object {
        private val instance = JdkProxyProvider()

        @JvmStatic
        fun getInstance(): JdkProxyProvider = instance
    }
}
