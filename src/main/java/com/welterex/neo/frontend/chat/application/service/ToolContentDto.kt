/*
 * Sealed, so every tool content variant must be declared in this module and package.
 */
package com.welterex.neo.frontend.chat.application.service

sealed interface ToolContentDto {
    /**
     * Each variant fixes this tag to name itself, for example "text".
     */
    val type: String
}
