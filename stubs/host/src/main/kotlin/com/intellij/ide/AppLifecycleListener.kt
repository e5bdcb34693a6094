// Stand-in for the IDE platform's application lifecycle listener, fired by the host as the IDE starts.
package com.intellij.ide

import com.intellij.util.messages.Topic

interface AppLifecycleListener {
    fun appFrameCreated(commandLineArgs: List<String>) {}
    fun appStarted() {}
    fun appClosing() {}

    companion object {
        @JvmField
        val TOPIC = Topic("application lifecycle", AppLifecycleListener::class.java)
    }
}
