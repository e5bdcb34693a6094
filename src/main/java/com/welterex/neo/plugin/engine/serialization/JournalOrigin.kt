/*
 * Carries a journal's backend and agent provenance as a value; data-class equality makes any
 * all-null descriptor equal to the shared Unknown instance.
 */
package com.welterex.neo.plugin.engine.serialization

/**
 * An open origin descriptor of a journal. Its fields are every one `null`-able, so a descriptor
 * with missing fields can still be read, leaving that part of its provenance unknown.
 */
data class JournalOrigin(
    val backendId: String? = null,
    val agentName: String? = null,
) {
    companion object {

        /** Provenance with no known backend or agent. */
        val Unknown = JournalOrigin()
    }
}
