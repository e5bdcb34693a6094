/*
 * Carries an assistant message's optional id and text as a chat element with a fixed type tag.
 */
package com.welterex.neo.frontend.chat.application.service

/**
 * Wire representation of an assistant chat message.
 */
data class AssistantMessageDto(
    val messageId: String?,
    val text: String
) : ElementDto {
    override val type = "assistantMessage"
}
