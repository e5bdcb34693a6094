/*
 * The allow and deny helpers prefer each ONCE kind over its ALWAYS kind.
 */
package com.welterex.neo.plugin.engine.api.host

enum class PermissionOptionKind {
    ALLOW_ONCE,
    ALLOW_ALWAYS,
    REJECT_ONCE,
    REJECT_ALWAYS
}
