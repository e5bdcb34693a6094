/*
 * Holds fixed device, host, operating system and product version details. Construction throws
 * IllegalArgumentException when deviceId is blank or only whitespace.
 */
package com.welterex.neo.telemetry

data class TelemetryContext(
    val deviceId: String,
    val hostProductName: String,
    val hostBuildNumber: String,
    val hostVersionName: String,
    val osName: String,
    val osVersion: String,
    val osArch: String,
    val productVersion: String,
    val installation: InstallationKind,
) {
    init {
        require(deviceId.isNotBlank()) { "Device identity must not be blank" }
    }
}
