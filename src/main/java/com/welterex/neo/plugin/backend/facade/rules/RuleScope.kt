/*
 * The scopes a rule can have, from MANAGED to LOCAL.
 */
package com.welterex.neo.plugin.backend.facade.rules

/** 规则的作用范围。 */
enum class RuleScope {
    MANAGED,
    USER,
    PROJECT,
    LOCAL,
}
