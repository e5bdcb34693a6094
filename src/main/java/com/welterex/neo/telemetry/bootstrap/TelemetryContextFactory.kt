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
    deviceId = identity.installationId.value,
    hostProductName = environment.hostProductName,
    hostBuildNumber = environment.hostBuildNumber,
    hostVersionName = environment.hostVersionName,
    osName = environment.osName,
    osVersion = environment.osVersion,
    osArch = environment.osArch,
    productVersion = environment.pluginVersion,
    installation = InstallationKind.forVersion(environment.pluginVersion),
  )
