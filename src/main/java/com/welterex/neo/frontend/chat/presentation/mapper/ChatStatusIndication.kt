package com.welterex.neo.frontend.chat.presentation.mapper

/**
 * Abstract status indication of a chat, derived from a [ChatStatus] by [chatStatusIndicationOf].
 *
 * Entries are listed in priority order: input matters most, then failure,
 * then work, then unacknowledged activity.
 */
enum class ChatStatusIndication {
    /** Waiting for user interaction; outranks everything. */
    AWAITING_INPUT,
    /** Turn ended in failure. */
    FAILED,
    /** Actively working. */
    WORKING,
    /** Completed activity not yet acknowledged. */
    UNACKNOWLEDGED,
    /** Nothing to show. */
    CALM,
}
