/*
 * Runs the given action on one daemon thread, first immediately and then each fixed interval after
 * the previous run ends.
 */
package com.welterex.neo.telemetry.delivery

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The production [RepeatedAction]: a daemon thread fired on a fixed delay.
 */
internal class ScheduledDelivery(private val intervalMillis: Long) : RepeatedAction {

  private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
    Thread(runnable, THREAD_NAME).apply { isDaemon = true }
  }

  override fun start(action: () -> Unit) {
    // If the action throws, the executor suppresses all later runs.
    worker.scheduleWithFixedDelay(
      { action() },
      NO_DELAY,
      intervalMillis,
      TimeUnit.MILLISECONDS,
    )
  }

  override fun stop() {
    // shutdownNow interrupts a running action, and the executor cannot be restarted, so start
    // after stop is rejected.
    worker.shutdownNow()
  }

  private companion object {
    const val THREAD_NAME = "neo-telemetry-delivery"
    const val NO_DELAY = 0L
  }
}
