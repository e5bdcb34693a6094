/*
 * Classifies the kind of action a tool performs, with OTHER for the rest.
 */
package com.welterex.neo.plugin.engine.api.model

enum class ToolKind {
    READ,
    EDIT,
    DELETE,
    MOVE,
    SEARCH,
    EXECUTE,
    THINK,
    FETCH,
    SWITCH_MODE,
    OTHER,
}
