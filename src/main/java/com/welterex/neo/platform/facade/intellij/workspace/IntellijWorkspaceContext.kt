package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.diff.DiffViewerPort
import com.welterex.neo.platform.facade.files.Markers
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.platform.facade.git.Worktrees
import com.welterex.neo.platform.facade.highlighting.CodeHighlightPort
import com.welterex.neo.platform.facade.workspace.AttentionPort
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.platform.facade.workspace.WorkspaceServices
import com.welterex.neo.platform.facade.workspace.WorkspaceUi

/** IntelliJ implementation of [WorkspaceContext]; simply carries IntelliJ-backed ports. */
internal class IntellijWorkspaceContext(
    override val lifetime: Lifetime,
    override val facade: PlatformFacade,
    override val workspace: WorkspaceFacade,
    override val ui: WorkspaceUi,
    override val browser: BrowserPort,
    override val diffViewer: DiffViewerPort,
    override val attention: AttentionPort,
    override val markers: Markers,
    override val files: WorkspaceFiles,
    override val worktrees: Worktrees,
    override val highlighting: CodeHighlightPort,
    override val services: WorkspaceServices,
    override val applicationServices: ApplicationServices,
) : WorkspaceContext
