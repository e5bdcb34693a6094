/*
 * Chooses the sink used by the production constructor by passing two gates in turn. The first is a
 * build switch read once from a bundled properties resource; the second is the installation kind
 * derived from the plugin version. Both gates are parameters with defaults, so callers can supply
 * their own. Only when both pass is a delivering sink built, using the data directory's telemetry
 * folder and the environment's proxy selector.
 */
@file:JvmName("TelemetryApplicationPluginKt")

package com.welterex.neo.telemetry.bootstrap

import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.telemetry.InstallationKind
import com.welterex.neo.telemetry.TelemetrySink
import com.welterex.neo.telemetry.core.DiscardingTelemetrySink
import com.welterex.neo.telemetry.delivery.deliveringTelemetrySink
import mu.KotlinLogging
import java.net.ProxySelector
import java.nio.file.Path
import java.util.Properties

internal val logger = KotlinLogging.logger {}

/**
 * The sink this run records into: a delivering sink when delivery is enabled and the
 * installation kind is a release or nightly, discarding otherwise.
 *
 * A fault raised while building escapes here; `onStartApplication` answers it by recording
 * to nothing this run.
 */
internal fun deliveringSink(
  environment: PlatformEnvironment,
  deliveryEnabled: Boolean = deliveryEnabledByBuild,
  createSink: (Path, ProxySelector) -> TelemetrySink = ::deliveringTelemetrySink,
): TelemetrySink {
  // The build switch is checked first, so a disabled build never classifies the version or
  // resolves the data directory.
  if (!deliveryEnabled) return DiscardingTelemetrySink
  return when (InstallationKind.forVersion(environment.pluginVersion)) {
    InstallationKind.RELEASE,
    InstallationKind.NIGHTLY ->
      createSink(environment.dataDirectory.resolve("telemetry"), environment.proxySelector)
    InstallationKind.DEVELOPMENT,
    InstallationKind.UNKNOWN,
    -> DiscardingTelemetrySink
  }
}

/**
 * Whether this build carries active delivery: the bundled resource's `enabled` property reads
 * `true`. A missing resource, or one that cannot be read, counts as disabled. Resolved lazily,
 * on first use.
 */
internal val deliveryEnabledByBuild: Boolean by lazy {
  try {
    // A failure while loading the resource is caught and reads as false. The match is exact, so a
    // value such as "TRUE" also counts as disabled.
    TelemetryApplicationPlugin::class.java.getResourceAsStream(DELIVERY_ENABLED_RESOURCE)?.use {
      Properties().apply { load(it) }.getProperty(DELIVERY_ENABLED_KEY) == "true"
    } ?: false
  } catch (_: Throwable) {
    false
  }
}

/** The resource that carries the build decision. */
private const val DELIVERY_ENABLED_RESOURCE: String = "/telemetry-delivery.properties"

private const val DELIVERY_ENABLED_KEY: String = "enabled"
