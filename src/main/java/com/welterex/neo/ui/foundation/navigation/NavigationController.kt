/*
 * Keeps one current destination in a state flow that the UI observes read-only. Open and back set
 * it outright, while toggle and close compare against the current value inside an atomic update
 * and fall back to the start destination.
 */
package com.welterex.neo.ui.foundation.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the single visible destination of a UI. The controller owns no panel-specific names:
 * a UI declares its destinations and starts it on the `start` value, which every close or back
 * returns to.
 */
class NavigationController<D : Any>(private val start: D) {
    private val mutableCurrent = MutableStateFlow(start)

    /** The destination currently on screen, and the only thing the UI can read. */
    val current: StateFlow<D> = mutableCurrent.asStateFlow()

    /** Show [destination], whatever is there. */
    fun open(destination: D) {
        mutableCurrent.value = destination
    }

    /** Put [destination] up, or pull it down if it is already up. */
    fun toggle(destination: D) {
        // Toggling the destination already shown returns to start, and toggling start itself
        // always leaves start showing.
        mutableCurrent.update { if (it == destination) start else destination }
    }

    /** Pull [destination] down, leaving anything that replaced it alone. */
    fun close(destination: D) {
        mutableCurrent.update { if (it == destination) start else it }
    }

    /** Back to the start destination. */
    fun back() {
        mutableCurrent.value = start
    }
}
