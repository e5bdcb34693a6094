/*
 * Picks which of two forms a collapsed review item renders in.
 */
package com.welterex.neo.frontend.review.presentation.editor

enum class ReviewCollapsedStyle {
    PREVIEW,
    HEADER,
}
