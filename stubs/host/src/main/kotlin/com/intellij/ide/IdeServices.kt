// Stand-ins for the IDE platform's activity tracker (counts UI-relevant changes so actions refresh), browser
// launcher (the desktop's browser) and copy-paste manager (the system clipboard).
package com.intellij.ide

import com.intellij.openapi.project.Project
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.Transferable
import java.net.URI
import java.util.concurrent.atomic.AtomicInteger

class ActivityTracker private constructor() {
    private val counter = AtomicInteger()

    val count: Int get() = counter.get()

    fun inc() {
        counter.incrementAndGet()
    }

    companion object {
        private val instance = ActivityTracker()

        @JvmStatic
        fun getInstance(): ActivityTracker = instance
    }
}

object BrowserUtil {
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun browse(url: String, project: Project?) {
        // Printed as well: a machine without a browser (Xvfb) opens it by hand, e.g. with curl.
        println("[host] open in browser: $url")
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            } else {
                ProcessBuilder("xdg-open", url).start()
            }
        } catch (failure: java.io.IOException) {
            println("[host] no browser: ${failure.message}")
        }
    }
}
