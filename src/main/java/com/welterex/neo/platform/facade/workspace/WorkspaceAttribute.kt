package com.welterex.neo.platform.facade.workspace

/**
 * A live attribute's **tri-state** value. A value is either [Determined] (the real value),
 * [Unknown] (not yet determined — a loading state), or [Unavailable] (not applicable — no real value).
 * "No value yet" and "no value at all" are thus distinguishable by the type, never by a bare null.
 */
sealed interface WorkspaceAttribute<out T> {
    /** A real value. */
    data class Determined<T : Any>(val value: T) : WorkspaceAttribute<T>

    /** Not yet determined. */
    data object Unknown : WorkspaceAttribute<Nothing>

    /** Not applicable — there is no real value. */
    data object Unavailable : WorkspaceAttribute<Nothing>
}
