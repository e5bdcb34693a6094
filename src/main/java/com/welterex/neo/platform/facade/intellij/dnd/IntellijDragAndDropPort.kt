/*
 * Reports to the IDE's shared drag-and-drop manager that a given component took a drop, so the
 * platform can treat that component as the one that handled it.
 */
package com.welterex.neo.platform.facade.intellij.dnd

import com.welterex.neo.platform.facade.dnd.DragAndDropPort
import com.intellij.ide.dnd.DnDManager
import com.intellij.ide.dnd.DnDManagerImpl
import java.awt.Component

/**
 * Marks a drop as consumed by recording [target] as the last drop handler. Only the
 * concrete `DnDManagerImpl` exposes this (hence the cast); any other manager is left alone.
 */
internal object IntellijDragAndDropPort : DragAndDropPort {

    override fun dropConsumed(target: Component) {
        (DnDManager.getInstance() as? DnDManagerImpl)?.setLastDropHandler(target)
    }
}
