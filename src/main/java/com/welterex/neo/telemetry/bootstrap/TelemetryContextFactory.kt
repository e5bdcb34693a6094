package com.welterex.neo.telemetry.bootstrap

import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.identity.DeviceIdentity
import com.welterex.neo.telemetry.InstallationKind
import com.welterex.neo.telemetry.TelemetryContext

/**
 * Assembles the constant installation facts harvested from the environment and the device
 * identity.
 */
internal fun telemetryContext(environment: PlatformEnvironment, identity: DeviceIdentity) =
  TelemetryContext(
    installationId = identity.installationId.value,
    product = environment.hostProductName,
    platformVersion = environment.hostBuildNumber,
    ideVersion = environment.hostVersionName,
    os = environment.osName,
    osVersion = environment.osVersion,
    architecture = environment.osArch,
    pluginVersion = environment.pluginVersion,
    installationKind = InstallationKind.forVersion(environment.pluginVersion),
  )
