package com.welterex.neo.telemetry.delivery

/**
 * A repeated action that can be stopped.
 */
internal interface RepeatedAction {
  /** Runs [action] now and then on every interval, until [stop]. */
  fun start(action: () -> Unit)

  /** Cancels the schedule. */
  fun stop()
}
