/*
 * Marks whether a review comment still applies. Loaded comments start as CURRENT.
 */
package com.welterex.neo.frontend.review

enum class ReviewStatus {
    CURRENT,
    OUTDATED,
}
