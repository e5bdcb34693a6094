// Stand-in for the IDE platform's path helper that expands a leading ~ to the user's home.
package com.intellij.openapi.util.io

object OSAgnosticPathUtil {
    @JvmStatic
    fun expandUserHome(path: String): String {
        val home = System.getProperty("user.home")
        return when {
            path == "~" -> home
            path.startsWith("~/") || path.startsWith("~\\") -> home + path.substring(1)
            else -> path
        }
    }
}
