/*
 * Opt-in marker: calling a function that carries it is a compile error unless the caller opts in.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import kotlin.RequiresOptIn
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Marks a function that records state beside dispatch instead of through a `ChatAction`.
 *
 * Before adding one, give the control a `ChatAction` variant and a no-op dispatch branch.
 */
@RequiresOptIn(
    message = "Recording beside dispatch is limited to the surfaces already opting in. " +
        "Give the control a ChatAction variant and a no-op dispatch branch instead.",
    level = RequiresOptIn.Level.ERROR,
)
/**
 * Binary retention keeps the marker in compiled classes, so callers in other modules are checked
 * too.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class RecordingOutsideDispatch
