/*
 * Asks the host to settle a permission request, suspending until a decision returns.
 */
package com.welterex.neo.plugin.engine.api.host

interface PermissionHost {
    suspend fun requestPermission(request: PermissionRequest): PermissionDecision
}
