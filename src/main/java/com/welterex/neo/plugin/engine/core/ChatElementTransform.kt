package com.welterex.neo.plugin.engine.core

import kotlinx.collections.immutable.PersistentList

/**
 * Rewrites the elements produced for a [StoredEngineEvent] — the replace point the pure
 * [ChatElementsReducer] offers.
 *
 * It is the opposite of [ChatElementIntercept]: rather than claiming an event and folding it
 * wholesale, it leaves the reducer's derivation intact and maps over the result, appending,
 * replacing, or removing elements. Transforms run over the output of the interceptor/default fold, in
 * registration order, and the output of one feeds the next. Like intercepts they receive the
 * [StoredEngineEvent], so they stamp their derived elements with the triggering event's metadata.
 **/
interface ChatElementTransform {

    /**
     * Returns the rewritten elements.
     *
     * @param elements the elements produced so far for this event (before this transform ran).
     * @param event the event just folded, supplying timestamps for any element this transform adds.
     * @return the elements to carry forward; return [elements] unchanged when not applicable.
     */
    fun transform(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement>

}
