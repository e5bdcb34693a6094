/*
 * Keeps the attached navigators ordered so the most recently attached or activated one is last,
 * and open sends a route there. With none attached, the route is held as pending and opened by the
 * next navigator to attach. One lock guards the list and the pending route.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.ui.foundation.navigation.NavigationController
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** 跟踪聊天内的活动覆盖导航器，以便工作区级交互可以在已打开的面板中开启模态。 */
class ChatOverlayRegistry {
    private val lock = ReentrantLock()
    private val instances = mutableListOf<NavigationController<PanelRoute>>()
    private var pending: PanelRoute? = null

    fun attach(navigation: NavigationController<PanelRoute>) {
        // Remove-then-add moves a re-attached navigator to the end without duplicating it; pending
        // is taken and cleared in the same locked step.
        val opened = lock.withLock {
            instances.remove(navigation)
            instances.add(navigation)
            pending.also { pending = null }
        } ?: return
        // Opening happens outside the lock.
        navigation.open(opened)
    }

    fun detach(navigation: NavigationController<PanelRoute>) = lock.withLock {
        instances.remove(navigation)
        Unit
    }

    fun activated(navigation: NavigationController<PanelRoute>) = lock.withLock {
        // Only reorders navigators already attached; an unknown one is not added.
        if (instances.remove(navigation)) instances.add(navigation)
        Unit
    }

    internal fun open(overlay: PanelRoute) {
        val target = lock.withLock {
            // A later open while nothing is attached overwrites pending, so only the last route
            // waits.
            instances.lastOrNull().also { active ->
                if (active == null) pending = overlay
            }
        } ?: return
        target.open(overlay)
    }
}
