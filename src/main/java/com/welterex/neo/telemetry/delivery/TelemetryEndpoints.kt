/*
 * Holds the telemetry gateway URL that the HTTP transport posts to by default.
 */
package com.welterex.neo.telemetry.delivery

/**
 * The gateway endpoints, named once and imported where they are used.
 */
internal object TelemetryEndpoints {
  val TELEMETRY = "https://plugin.vendor.example/telemetry"
}
