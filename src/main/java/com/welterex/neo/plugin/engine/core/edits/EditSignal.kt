package com.welterex.neo.plugin.engine.core.edits

/** The signal carried by an [EditsState] after the [EditsReducer] folds an event. */
sealed interface EditSignal {
    /** A save is due. */
    object ToSave : EditSignal

    /** The edited on-disk files the sink should refresh/clear. */
    data class ToSink(val files: Set<String>) : EditSignal
}
