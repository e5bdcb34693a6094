/*
 * Root of the rendered element types, each of which supplies a fixed type tag.
 */
package com.welterex.neo.frontend.chat.application.service

sealed interface ElementDto {
    val type: String
}
