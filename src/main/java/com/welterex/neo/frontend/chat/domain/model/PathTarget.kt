/*
 * A path, its file-or-directory kind, and an optional line position.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.model.LinePosition

import java.nio.file.Path

data class PathTarget(
    val path: Path,
    val kind: PathTargetKind,
    val position: LinePosition? = null,
)
