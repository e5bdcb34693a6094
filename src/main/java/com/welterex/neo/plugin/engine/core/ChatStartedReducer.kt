/*
 * Folds events into a started flag that cannot go back to false.
 */
package com.welterex.neo.plugin.engine.core

/** Whether the chat has been started - any user turn or a started session load. */
class ChatStartedReducer : Reducer<Boolean> {

    override val initialState: Boolean = false

    /**
     * Once true the state stays true, because each later event is OR-ed onto it.
     */
    override fun fold(state: Boolean, event: StoredEngineEvent): Boolean = state || event.startsChat()
}
