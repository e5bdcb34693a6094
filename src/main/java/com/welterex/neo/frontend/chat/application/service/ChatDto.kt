package com.welterex.neo.frontend.chat.application.service

/**
 * Minimal chat DTO: an optional title and the chat's elements.
 */
data class ChatDto(val title: String?, val elements: List<ElementDto>)
