/*
 * One choice shown in a permission prompt; its id is what a Selected decision carries.
 */
package com.welterex.neo.plugin.engine.api.host

data class PermissionOption(
    val id: String,
    val name: String,
    val kind: PermissionOptionKind
)
