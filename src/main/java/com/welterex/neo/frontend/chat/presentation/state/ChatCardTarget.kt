/*
 * Pairs a row key with a tool call id as one value.
 */
package com.welterex.neo.frontend.chat.presentation.state

data class ChatCardTarget(val rowKey: String, val toolCallId: String)
