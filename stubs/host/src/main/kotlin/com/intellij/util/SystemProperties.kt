// Stand-in for the IDE platform's system property helpers.
package com.intellij.util

object SystemProperties {
    @JvmStatic
    fun getUserHome(): String = System.getProperty("user.home")
}
