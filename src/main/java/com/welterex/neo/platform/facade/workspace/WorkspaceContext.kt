/*
 * Bundles the handles a plugin gets for one open workspace: the workspace facade, its UI surface,
 * platform ports for browsing, diffs, attention, markers, files, worktrees and highlighting, and
 * both workspace and application service registries. WorkspacePlugin.onOpenWorkspace hands one
 * over for each opened workspace, so a plugin reaches everything through this single object.
 */
package com.welterex.neo.platform.facade.workspace

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.diff.DiffViewerPort
import com.welterex.neo.platform.facade.files.Markers
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.platform.facade.git.Worktrees
import com.welterex.neo.platform.facade.highlighting.CodeHighlightPort

/**
 * Everything a plugin can touch, scoped to one workspace, bound to a [Lifetime].
 */

interface WorkspaceContext {

    val lifetime: Lifetime

    /**
     * Platform-wide facade, unlike workspace, which covers only this one workspace.
     */
    val facade: PlatformFacade

    /**
     * Project queries, search, attributes and editor navigation for this workspace.
     */
    val workspace: WorkspaceFacade

    /**
     * Surface where the plugin registers tool windows, settings pages and actions.
     */
    val ui: WorkspaceUi

    val browser: BrowserPort

    /** Factory for a diff viewer component; see [DiffViewerPort]. */
    val diffViewer: DiffViewerPort

    /** Raise/clear a workspace attention indicator. See [AttentionPort]. */
    val attention: AttentionPort

    /** Per-path decorations. See [Markers]. */
    val markers: Markers

    /** File-access seams for file-producing plugins. See [WorkspaceFiles]. */
    val files: WorkspaceFiles

    /** Workspace-scoped git-worktree management. See [Worktrees]. */
    val worktrees: Worktrees

    /** Syntax highlighting for raw code text. See [CodeHighlightPort]. */
    val highlighting: CodeHighlightPort

    /**
     * Namespaced service registry (`ctx.services`): register/get by type.
     */
    val services: WorkspaceServices

    /**
     * Application-wide services, reachable from the workspace.
     */
    val applicationServices: ApplicationServices
}
