/*
 * Wraps a UUID as its own identifier type for review comments.
 */
package com.welterex.neo.frontend.review

import java.util.UUID

@JvmInline
value class ReviewCommentId(val value: UUID)
