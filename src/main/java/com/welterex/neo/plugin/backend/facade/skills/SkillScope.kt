/*
 * Origin level attached to each skill; the managed scanner assigns only USER and PROJECT.
 */
package com.welterex.neo.plugin.backend.facade.skills

enum class SkillScope {
    MANAGED,
    ADMIN,
    SYSTEM,
    USER,
    PROJECT,
}
