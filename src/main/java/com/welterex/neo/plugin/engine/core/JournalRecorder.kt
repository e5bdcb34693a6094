/*
 * Keeps cancels out of the journal unless a turn is open. Whether a turn is open is taken from
 * each appended event's turnBoundary.
 */
package com.welterex.neo.plugin.engine.core

/**
 * Appends engine events to a [MutableEngineJournal] while tracking whether a turn is open.
 *
 * Deciding whether a cancel is accepted and appending it happen as one step under a single
 * lock, so no other write can land between the two.
 */
internal class JournalRecorder(private val journal: MutableEngineJournal) {
    private val lock = Any()
    /**
     * Starts false, so a cancel recorded before any turn opens is dropped.
     */
    private var turnOpen = false

    /**
     * Appends [event] and returns `true`, or returns `false` having appended nothing, when the
     * event is a `CancelRequested` and no turn is open.
     */
    fun record(event: EngineEvent): Boolean = synchronized(lock) {
        if (event is EngineEvent.CancelRequested && !turnOpen) return@synchronized false
        // Events with no boundary leave the flag unchanged.
        event.turnBoundary()?.let { boundary -> turnOpen = boundary == TurnBoundary.OPEN }
        journal.append(event)
        true
    }
}
