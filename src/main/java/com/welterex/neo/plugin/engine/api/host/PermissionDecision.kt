/*
 * Result of a permission prompt: a chosen option id, or cancellation.
 */
package com.welterex.neo.plugin.engine.api.host

sealed interface PermissionDecision {
    data class Selected(val optionId: String) : PermissionDecision
    data object Cancelled : PermissionDecision
}
