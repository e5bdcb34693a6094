package com.welterex.neo.plugin.engine.core

import kotlinx.collections.immutable.PersistentList

/**
 * Intercepts a [StoredEngineEvent] for the pure [ChatElementsReducer].
 *
 * An intercept inspects the current elements and may claim the event, folding it into the elements
 * itself instead of the default derivation (see [Claim]).
 * Interceptors are
 * checked in registration order; the first to claim wins.
 **/
interface ChatElementIntercept {

    /**
     * The chain-of-responsibility handle for one [ChatElementIntercept]: it produces the event's
     * folded elements itself, so it replaces the reducer's default fold for that event.
     */
    fun interface Claim {

        /** The elements this event contributes. */
        fun fold(): PersistentList<ChatElement>

    }


    /**
     * Offers [event] against the current [elements].
     *
     * @param elements the elements folded so far.
     * @param event the event being folded.
     * @return a [Claim] whose [Claim.fold] supplies the folded elements, or `null` if this intercept does
     * not apply (the next intercept is tried; ultimately the default derivation runs).
     */
    fun claim(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): Claim?

}
