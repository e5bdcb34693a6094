/*
 * A closed set of outcomes returned by ElicitationHost.elicit, so a when over it needs no else
 * branch.
 */
package com.welterex.neo.plugin.engine.api.host

sealed interface ElicitationAnswer {
    /** The picks made for the request, keyed by field id. */
    data class Accepted(val picks: Map<String, ElicitationPick>) : ElicitationAnswer

    /** The user declined the request. */
    data object Declined : ElicitationAnswer

    /** The request was cancelled. */
    data object Cancelled : ElicitationAnswer
}
