/*
 * Controls whether a comment is displayed. A missing or unknown stored value loads as SHOWN.
 */
package com.welterex.neo.frontend.review

enum class ReviewVisibility {
    SHOWN,
    HIDDEN,
}
