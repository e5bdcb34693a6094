package com.welterex.neo.frontend.chat.infrastructure

/**
 * The chat opening and backend conversation that one chat surface is currently working within, so
 * an event emitted far from the surface can still be attributed to them.
 */
data class ChatCorrelation(
    val opening: String,
    val conversation: String,
)
