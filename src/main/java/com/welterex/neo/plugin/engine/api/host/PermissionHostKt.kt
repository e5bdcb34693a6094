/*
 * Turns a permission request into an allow or deny decision by choosing an option of a preferred
 * kind.
 */
@file:JvmName("PermissionHostKt")

package com.welterex.neo.plugin.engine.api.host

fun PermissionRequest.allowDecision(): PermissionDecision.Selected? {
    return select(PermissionOptionKind.ALLOW_ONCE, PermissionOptionKind.ALLOW_ALWAYS)
}

/**
 * Deny falls back to Cancelled when no reject option exists, so unlike allowDecision it never
 * returns null.
 */
fun PermissionRequest.denyDecision(): PermissionDecision {
    return select(PermissionOptionKind.REJECT_ONCE, PermissionOptionKind.REJECT_ALWAYS)
        ?: PermissionDecision.Cancelled
}

// Picks the first option matching the given kinds, in order of preference.
private fun PermissionRequest.select(vararg kinds: PermissionOptionKind): PermissionDecision.Selected? {
    // Kinds are checked in argument order. With options [ALLOW_ALWAYS "a", ALLOW_ONCE "b"],
    // allowDecision gives Selected("b").
    return kinds.firstNotNullOfOrNull { kind ->
        options.firstOrNull { it.kind == kind }
    }?.let { PermissionDecision.Selected(it.id) }
}
