package com.welterex.neo.plugin.engine.serialization

import com.welterex.neo.plugin.engine.core.StoredEngineEvent

/** A decoded journal: its [origin] plus its [events] sequence. */
class DecodedJournal(
    val origin: JournalOrigin,
    val events: Sequence<StoredEngineEvent>,
)
