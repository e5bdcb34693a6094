/*
 * Holds the telemetry gateway URL that the HTTP transport posts to by default: the build's
 * endpoint, unless the setting under TELEMETRY_KEY (or -Dneo.telemetry.endpoint) names another.
 */
package com.welterex.neo.telemetry.delivery

import com.welterex.neo.build.ProductBuildConfig
import com.welterex.neo.plugin.settings.SettingsRegistry

/**
 * The gateway endpoints, named once and imported where they are used.
 */
internal object TelemetryEndpoints {
  const val TELEMETRY_KEY = "neo.telemetry.endpoint"

  val TELEMETRY: String
    get() = SettingsRegistry.open().readText(TELEMETRY_KEY) ?: ProductBuildConfig.telemetryEndpoint
}
