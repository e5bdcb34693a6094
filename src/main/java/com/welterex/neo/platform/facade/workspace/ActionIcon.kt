/*
 * An action icon is either a bundled resource path paired with its owning class, or one of a fixed
 * set of platform icons. A when over this sealed type needs only those two branches.
 */
package com.welterex.neo.platform.facade.workspace

sealed interface ActionIcon {
    class Bundled(val path: String, val owner: Class<*>) : ActionIcon

    enum class Platform : ActionIcon {
        ADD,
        SETTINGS,
        REFRESH,
        EXPORT,
        IMPORT,
        ACCOUNT,
        OPEN_IN_EDITOR,
        MOVE_TO_TOOL_WINDOW,
        SEARCH,
        REVEAL,
        OPEN_EXTERNALLY,
        OPEN_WITH,
        HISTORY,
    }
}
