// Stand-in for the IDE platform's list of trusted project folders.
package com.intellij.ide.trustedProjects

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

object TrustedProjects {
    private val trusted = ConcurrentHashMap.newKeySet<Path>()

    @JvmStatic
    fun setProjectTrusted(path: Path, isTrusted: Boolean) {
        if (isTrusted) trusted.add(path.normalize()) else trusted.remove(path.normalize())
    }

    @JvmStatic
    fun isProjectTrusted(path: Path): Boolean = path.normalize() in trusted
}
