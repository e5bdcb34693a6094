/*
 * Models assistant content as a closed set of text and image segments for exhaustive matching.
 */
package com.welterex.neo.plugin.engine.api.model

/** A segment of assistant message content: either text or an image. */
public sealed interface AssistantSegment {
    public data class Text(val text: String) : AssistantSegment
    public data class Image(val source: ImageSource) : AssistantSegment
}
