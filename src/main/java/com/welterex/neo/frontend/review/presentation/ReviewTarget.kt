package com.welterex.neo.frontend.review.presentation

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime

/**
 * An active review session — the runtime driving it plus the [place] it lives in.
 *
 * Datatype-only: owns no behavior.
 */
internal data class ReviewTarget(
    val place: ChatPlace,
    val runtime: ChatRuntime,
)
