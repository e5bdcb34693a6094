/*
 * Holds a tool call's image reference; both the MIME type and the location may be null.
 */
package com.welterex.neo.frontend.chat.application.service

/**
 * Image content of a tool call, given by MIME type and location.
 */
data class ImageContentDto(
    val mimeType: String?,
    val location: String?,
) : ToolContentDto {
    override val type: String = "image"
}
