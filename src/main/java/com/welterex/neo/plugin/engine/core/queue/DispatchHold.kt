/*
 * Says why dispatch of queued prompts is paused, or None when it is not.
 */
package com.welterex.neo.plugin.engine.core.queue

/**
 * Dispatch hold of the [MessageQueue]. An empty queue always has no hold.
 */
enum class DispatchHold {
    None,

    /** Held after a stop. */
    AfterStop,

    /** Held after a failure. */
    AfterFailure,
}
