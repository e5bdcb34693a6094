/*
 * Turns a token from tool output into an existing file or directory and opens it. resolve strips
 * one angle-bracket wrapper and builds readings: the text as is, then each recognized position
 * suffix split off. It turns each reading into an absolute normalized path and returns the first
 * one the workspace reports as existing. navigate then reveals a directory or opens a file at a
 * position.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.domain.model.PathTargetKind
import com.welterex.neo.platform.facade.workspace.PathKind
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.plugin.engine.api.model.LineColumn
import com.welterex.neo.plugin.engine.api.model.LinePosition
import java.net.URI
import java.nio.file.Path

/**
 * [ToolPathNavigator] backed by [WorkspaceFacade]: [PathKind] for recognition
 * and the workspace operations for action.
 *
 * Text policy is deliberately narrow — at most one angle-bracket wrapper is
 * trimmed, only three position suffix shapes are recognized. Relative tool
 * paths resolve against [chatDirectory], the workspace working directory by
 * default.
 */
class FacadeToolPathNavigator(
    private val workspace: WorkspaceFacade,
    /** The directory relative tool paths resolve against. */
    private val chatDirectory: () -> Path = { workspace.workingDirectory },
) : ToolPathNavigator {

    override fun resolve(token: String): PathTarget? {
        val withoutWrappers = withoutAngleBrackets(token)
        val readings = buildList<Pair<String, LinePosition?>> {
            add(withoutWrappers to null)
            addAll(POSITION_SUFFIXES.mapNotNull { positionSuffix(withoutWrappers, it) })
        }
        // The raw text is tried before the suffixed readings; the first reading
        // that names an existing file or directory wins.
        for ((textReading, position) in readings) {
            // Text that neither a URI nor a path can parse is skipped rather than treated as an
            // error.
            val candidate = candidatePath(textReading) ?: continue
            val target = when (workspace.pathKind(candidate)) {
                PathKind.DIRECTORY -> PathTarget(candidate, PathTargetKind.DIRECTORY)
                PathKind.FILE -> PathTarget(candidate, PathTargetKind.FILE, position)
                null -> null
            }
            if (target != null) return target
        }
        return null
    }

    /** A directory has no cursor: the position only applies to files. */
    override fun navigate(target: PathTarget, position: LinePosition?) = when (target.kind) {
        PathTargetKind.DIRECTORY -> workspace.reveal(target.path)
        PathTargetKind.FILE -> workspace.openInEditor(
            target.path,
            (position ?: target.position)?.toEditorPosition(),
        )
    }

    /**
     * Splits a `line[:column]` suffix off the text. The path part before the
     * suffix must be non-empty and not a bare drive letter, so a whole Windows
     * `C:` text stays untouched.
     */
    private fun positionSuffix(token: String, suffix: Regex): Pair<String, LinePosition>? {
        val end = suffix.find(token) ?: return null
        val candidate = token.take(end.range.first)
        // For example, "C:5" would leave just "C", so this suffix is rejected and the text is read
        // whole.
        if (candidate.isEmpty() || (candidate.length == 1 && candidate[0].isLetter())) return null
        val (line, column) = end.destructured
        // An absent column group is empty, so it defaults to column 1. Limiting the numbers to
        // nine digits keeps toInt within Int range.
        return candidate to LinePosition(line.toInt(), LineColumn.At(column.toIntOrNull() ?: 1))
    }

    // The file URI reading comes first. A relative or malformed URI throws inside runCatching, and
    // the text falls through to a plain path.
    private fun candidatePath(candidate: String): Path? =
        fileUriPath(candidate) ?: plainPath(candidate)

    private fun fileUriPath(candidate: String): Path? = runCatching {
        tryResolveAbsolute(Path.of(URI(candidate))).normalize()
    }.getOrNull()

    private fun plainPath(candidate: String): Path? = runCatching {
        tryResolveAbsolute(Path.of(candidate)).normalize()
    }.getOrNull()

    // The chat directory is fetched on every call, so a changed working directory applies to the
    // next resolve.
    private fun tryResolveAbsolute(path: Path): Path =
        if (path.isAbsolute) path else chatDirectory().normalize().resolve(path)
}
