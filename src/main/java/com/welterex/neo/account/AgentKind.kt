/*
 * Distinguishes two agent kinds, which a when expression can match exhaustively.
 */
package com.welterex.neo.account

public enum class AgentKind {
    MANAGED,
    VENDOR,
}
