/*
 * Handle given to running work so it can check for cancellation and report progress text with an
 * optional fraction.
 */
package com.welterex.neo.platform.facade.progress

interface BackgroundTask {
    val isCancelled: Boolean

    fun report(text: String, fraction: Double?)
}
