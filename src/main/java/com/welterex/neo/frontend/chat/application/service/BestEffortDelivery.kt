/*
 * Wraps a plain lambda step so the caller always continues whatever the step throws, using one
 * file-level logger.
 */
package com.welterex.neo.frontend.chat.application.service

import mu.KotlinLogging

/**
 * Runs one non-coroutine best-effort notification step.
 *
 * Any failure of the step is logged as a warning and not rethrown.
 */
internal fun deliverBestEffort(
    what: String,
    step: () -> Unit
) {
    @Suppress("TooGenericExceptionCaught")
    try {
        step()
    } catch (error: Throwable) {
        // The text of what follows the word "while", so callers pass a phrase that completes that
        // sentence.
        logger.warn(error) { "Notification delivery failed while $what" }
    }
}

private val logger = KotlinLogging.logger {}
