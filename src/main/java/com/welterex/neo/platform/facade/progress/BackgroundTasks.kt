/*
 * The body runs with a BackgroundTask as its receiver, and whatever it returns becomes the result
 * of run.
 */
package com.welterex.neo.platform.facade.progress

/** Runs a unit of work as a titled background task that can report progress and be cancelled. */
interface BackgroundTasks {
    suspend fun <T> run(title: String, body: suspend BackgroundTask.() -> T): T
}
