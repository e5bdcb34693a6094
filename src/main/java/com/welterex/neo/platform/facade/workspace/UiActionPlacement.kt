package com.welterex.neo.platform.facade.workspace

/** Where a [UiAction] renders. */
enum class UiActionPlacement {
    /** Inline in the tool window's visible actions (the default). */
    INLINE,

    /** In the tool window's overflow popup. */
    OVERFLOW,
}
