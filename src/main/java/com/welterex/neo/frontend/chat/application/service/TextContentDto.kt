/*
 * Text variant of tool content, wrapping a single string.
 */
package com.welterex.neo.frontend.chat.application.service

data class TextContentDto(val text: String) : ToolContentDto {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore this fixed tag.
     */
    override val type: String = "text"
}
