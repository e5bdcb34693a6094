// Stand-in for the IDE platform's tool-window listener, told when a project's tool windows change.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
    fun stateChanged(toolWindowManager: ToolWindowManager) {}

    companion object {
        @JvmField
        val TOPIC = Topic("tool windows", ToolWindowManagerListener::class.java)
    }
}
