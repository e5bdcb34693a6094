/*
 * Tracks which file paths each running tool call edits and turns every status update into a signal
 * for the caller. record runs on each tool-call transition. Unfinished updates cache the call's
 * paths in the pending map and ask for ToSave. Completion drops that entry, sinks the paths known
 * to be present and defers the ones that may be absent. finishTurn runs when the turn settles and
 * flushes the deferred set into one ToSink. The caller reads signal and then clears it with
 * withoutSignal.
 */
package com.welterex.neo.plugin.engine.core.edits

import com.welterex.neo.plugin.engine.api.model.ToolCallStatus

/**
 * The pending-edit bookkeeping for one session. Every reducer mutates this
 * instance in place and returns it.
 */
data class EditsState(
    /**
     * Edit targets of not-yet-completed tool calls, keyed by call id, so a
     * later update without paths still knows which paths the call touched.
     */
    private val _pending: MutableMap<String, List<EditPath>> = mutableMapOf(),
    /** Paths that may be absent, collected until the turn finishes. */
    private val _deferred: MutableSet<String> = mutableSetOf(),
    /** The signal to deliver at the next safe point. */
    private var _signal: EditSignal? = null,
) {
    /**
     * The value stays until withoutSignal clears it or a later record or finishTurn overwrites it.
     */
    val signal: EditSignal?
        get() = _signal

    /**
     * Consumes the pending signal.
     */
    fun withoutSignal(): EditsState {
        // Signals overwrite rather than queue, so a caller that skips reading between two record
        // calls sees only the last one.
        _signal = null
        return this
    }

    /**
     * Updates bookkeeping from one tool-call transition.
     *
     * A non-completed status keeps the call's targets pending and signals
     * [EditSignal.ToSave]; the targets are also recovered from the pending
     * cache when an update carries no paths.
     */
    fun record(
        toolCallId: String,
        paths: List<EditPath>?,
        status: ToolCallStatus?,
    ): EditsState {
        // Updates without paths fall back to the targets recorded earlier.
        val known = paths ?: _pending[toolCallId] ?: emptyList()
        // A null status also counts as not completed, so the call stays pending.
        if (status != ToolCallStatus.COMPLETED) {
            // Storing known keeps the earlier paths when this update carries none. A non-null
            // empty list replaces them with nothing.
            _pending[toolCallId] = known
            _signal = EditSignal.ToSave
        } else {
            // Terminal completion: this call's targets are no longer pending.
            _pending.remove(toolCallId)
            // Paths that may be absent are deferred to the end of the turn;
            // paths known to be present leave the deferred set.
            val (mayBeAbsent, present) = known.partition { it.mayBeAbsent }
            // Example: known = [a present, b may be absent] gives presentPaths = {a}, the id
            // leaves the pending map, b joins the deferred set and the signal becomes ToSink({a}).
            val presentPaths = present.map { it.path }.toSet()
            // Removing before adding means a path listed as both present and possibly absent in
            // one update ends up deferred.
            _deferred.removeAll(presentPaths)
            _deferred.addAll(mayBeAbsent.map { it.path })
            // When every target may be absent, or known is empty, nothing can be sunk yet, so only
            // ToSave is signalled.
            _signal = if (presentPaths.isEmpty()) EditSignal.ToSave else EditSignal.ToSink(presentPaths)
        }
        return this
    }

    /**
     * The turn is settling: turns the deferred paths into a `ToSink` of those
     * paths (or no signal when there are none) and clears the deferred set.
     */
    fun finishTurn(): EditsState {
        // The copy is needed because the clear below would otherwise empty the set handed to
        // ToSink.
        val paths = _deferred.toSet()
        // Replaces any accumulated signal.
        _signal = paths.takeIf { it.isNotEmpty() }?.let { EditSignal.ToSink(it) }
        _deferred.clear()
        return this
    }
}
