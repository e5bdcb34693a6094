// Stand-in for the IDE platform's drag-and-drop manager, which remembers the component that took the last drop.
package com.intellij.ide.dnd

import java.awt.Component

abstract class DnDManager {
    companion object {
        private val instance = DnDManagerImpl()

        @JvmStatic
        fun getInstance(): DnDManager = instance
    }
}

class DnDManagerImpl internal constructor() : DnDManager() {
    var lastDropHandler: Component? = null
        private set

    fun setLastDropHandler(handler: Component?) {
        lastDropHandler = handler
    }
}
