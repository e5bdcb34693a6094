package com.welterex.neo.platform.facade.dnd

import java.awt.Component

/** 拖放事件的"已消费"标记。 */
interface DragAndDropPort {
    /**
     * 将拖放事件的目标 component 标记为已消费。
     */
    fun dropConsumed(target: Component)
}
