/*
 * A ToolPathResolver that can also open what it resolved: a directory is revealed, a file is
 * opened in the editor, at the given position or else the target's own.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.plugin.engine.api.model.LinePosition

interface ToolPathNavigator : ToolPathResolver {
    fun navigate(target: PathTarget, position: LinePosition? = null)
}
