/*
 * Enumerates the status values a capability toggle row can show.
 */
package com.welterex.neo.frontend.chat.presentation.state

/** 能力开关行的状态。 */
enum class NativeConfigRowStatus {
    /**
     * Declaration order sets each entry's ordinal and the order of entries.
     */
    Connected, Idle, NeedsAction, Failed, Off,
    /** 状态未知。 */
    Unknown,
}
