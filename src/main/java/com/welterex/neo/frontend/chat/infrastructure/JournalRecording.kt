/*
 * Ties a running journal collector to its mapper so that one end call closes the session.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.telemetry.InterruptionReason
import com.welterex.neo.telemetry.TelemetryRecorder
import kotlinx.coroutines.Job

/** Handle for one recorded journal session: ending it stops the collector and
 *  records the interruption events. */
class JournalRecording internal constructor(
    private val collecting: Job,
    private val mapper: JournalTelemetryMapper,
    private val recorder: TelemetryRecorder,
) {
    fun end(reason: InterruptionReason) {
        // Cancellation only asks the collector to stop and does not wait for it to finish.
        collecting.cancel()
        // The events from interrupt(reason) are recorded in the order the mapper returns them.
        mapper.interrupt(reason).forEach { event -> recorder.record(event) }
    }
}
