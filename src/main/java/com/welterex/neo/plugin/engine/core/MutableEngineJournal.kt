package com.welterex.neo.plugin.engine.core

/**
 * The journal the engine writes and folds over.
 *
 * Kept separate from [EngineJournal] so that code depending only on the
 * read interface cannot append.
 */
interface MutableEngineJournal : EngineJournal {
  /** Append [event] and return it as stored. */
  fun append(event: EngineEvent): StoredEngineEvent
}
