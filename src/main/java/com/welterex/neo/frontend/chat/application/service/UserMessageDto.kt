/*
 * Chat element holding the user's typed text under the fixed "userMessage" tag.
 */
package com.welterex.neo.frontend.chat.application.service

data class UserMessageDto(val text: String) : ElementDto {
    override val type: String = "userMessage"
}
