/*
 * Chat element carrying thinking text under the fixed "thinking" tag.
 */
package com.welterex.neo.frontend.chat.application.service

data class ThinkingDto(val text: String) : ElementDto {
    override val type: String = "thinking"
}
