/*
 * Computes the extra environment for a vendor CLI launch by finding the backend chosen by the
 * launch arguments and removing every key the launcher already set.
 */
@file:JvmName("VendorLaunchEnvironmentKt")

package com.welterex.neo.plugin.backend.facade.launch

import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry
import com.welterex.neo.plugin.backend.facade.LaunchEnvironmentPort

/**
 * Environment a vendor backend publishes to its CLI subprocess, additive only.
 *
 * Resolved from the backend's [LaunchEnvironmentPort] and returned minus any [inherited] key, so a variable the
 * launcher itself established is never overridden. Empty when the backend declares no such port.
 *
 * @param args launch arguments; select whose port contributes.
 * @param inherited variables the launcher already established; a contributed key that collides with one is dropped.
 */
fun vendorLaunchEnvironment(
    args: List<String>,
    inherited: Map<String, String>,
    platform: PlatformEnvironment,
): Map<String, String> {
    // A backend with no LaunchEnvironment port ends here with an empty map.
    val port = BackendPortsRegistry.forArguments(args).get(BackendCapability.LaunchEnvironment)
        ?: return emptyMap()
    // Subtracting a key set drops those keys, so a contribution of A=1, B=2 with inherited A gives
    // only B=2.
    return port.environment(platform) - inherited.keys
}
