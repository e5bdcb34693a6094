// Stand-ins for the IDE platform's product facts (the host's name and build), its folders (under
// ~/.neo-host, or -Dneo.host.home) and the listener told when the IDE window gains or loses focus.
package com.intellij.openapi.application

import com.intellij.openapi.wm.IdeFrame
import com.intellij.util.messages.Topic
import java.nio.file.Path

class BuildNumber(private val text: String) {
    fun asString(): String = text
}

class ApplicationInfo private constructor() {
    val fullApplicationName: String = "Neo Host 1.0"
    val fullVersion: String = "1.0"
    val build: BuildNumber = BuildNumber("HOST-1.0")

    companion object {
        private val instance = ApplicationInfo()

        @JvmStatic
        fun getInstance(): ApplicationInfo = instance
    }
}

object PathManager {
    private val home: Path get() = System.getProperty("neo.host.home")?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".neo-host")

    @JvmStatic
    fun getSystemDir(): Path = home.resolve("system")

    @JvmStatic
    fun getLogPath(): String = home.resolve("log").toString()
}

interface ApplicationActivationListener {
    fun applicationActivated(ideFrame: IdeFrame) {}
    fun applicationDeactivated(ideFrame: IdeFrame) {}

    companion object {
        @JvmField
        val TOPIC = Topic("application activation", ApplicationActivationListener::class.java)
    }
}
