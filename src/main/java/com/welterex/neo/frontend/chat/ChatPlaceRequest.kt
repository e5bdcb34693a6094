/*
 * Lists the two actions requested of a chat place: reveal or close.
 */
package com.welterex.neo.frontend.chat

enum class ChatPlaceRequest {
    Reveal,
    Close,
}
