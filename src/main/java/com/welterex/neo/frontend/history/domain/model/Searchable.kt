package com.welterex.neo.frontend.history.domain.model

/**
 * A history entity that a History search query matches against.
 */
interface Searchable {
    /** Text fields a search query matches against. */
    val searchFields: List<String>
}
