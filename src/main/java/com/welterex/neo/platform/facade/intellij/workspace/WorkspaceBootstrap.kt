/*
 * Starts one project's workspace by building a single workspace context from platform facade
 * ports, the shared contributions and the services registry, then handing it to every discovered
 * WorkspacePlugin. Everything hangs off one terminable lifetime wrapping the project's coroutine
 * scope, and ending or disposing the service terminates it. After termination, startup is skipped
 * and whenStarted callbacks are dropped. The internal accessors let other IntelliJ code reach what
 * plugins contributed, such as tool windows, editor tabs, settings and form pages.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.bootstrap.OneShotStartup
import com.welterex.neo.platform.facade.bootstrap.WorkspaceServicesRegistry
import com.welterex.neo.platform.facade.bootstrap.runDiscoveredPlugins
import com.welterex.neo.platform.facade.intellij.PlatformFacadeService
import com.welterex.neo.platform.facade.intellij.highlighting.IntellijCodeHighlightPort
import com.welterex.neo.platform.facade.intellij.workspace.tabs.IntellijEditorTabs
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.WorkspacePlugin
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Project-scoped workspace bootstrap.
 *
 * Creates workspace resources and runs discovered plugins once per project.
 */
@Service(Service.Level.PROJECT)
class WorkspaceBootstrap(
    private val project: Project,
    private val scope: CoroutineScope,
) : Disposable {
    // One workspace lifetime owns the project-scoped scope plus everything contributed to IntelliJ.
    private val lifetime = TerminableIntellijLifetime(scope, "${project.name} workspace scope")
    private val contributions = WorkspaceContributions(project, lifetime)
    /**
     * One registry instance goes into the single workspace context that every plugin receives.
     */
    private val registry = WorkspaceServicesRegistry()
    private val startup = OneShotStartup("workspace")

    /**
     * Runs `onOpenWorkspace` of the discovered plugins once. Later calls are no-ops here.
     */
    fun ensureStarted() {
        startup.ensureRun {
            // Once terminated, this workspace scope is dead and the workspace must not be started.
            if (lifetime.isTerminated) return@ensureRun
            // The attention port, markers, files and highlighting are bound to this workspace
            // lifetime or its scope or owner, so they are tied to the workspace and not to the
            // application.
            val workspace =
                IntellijWorkspaceContext(
                    lifetime = lifetime,
                    facade = PlatformFacadeService.getInstance(),
                    workspace = PlatformFacadeService.workspace(project),
                    ui = contributions,
                    browser = PlatformFacadeService.browser(project),
                    diffViewer = PlatformFacadeService.diffViewer(project),
                    attention =
                        IntellijAttentionPort(
                            project,
                            lifetime.scope,
                            PlatformFacadeService.getInstance().applicationActive,
                        ),
                    markers = PlatformFacadeService.markers(project, lifetime.owner),
                    files = PlatformFacadeService.files(lifetime.owner),
                    worktrees = PlatformFacadeService.worktrees(project),
                    highlighting = IntellijCodeHighlightPort(lifetime),
                    services = registry,
                    applicationServices = PlatformFacadeService.applicationServices(),
                )
            // Plugins are discovered through this class's class loader, and each one is handed the
            // same workspace instance.
            runDiscoveredPlugins(WorkspacePlugin::class.java, classLoader = javaClass.classLoader) {
                it.onOpenWorkspace(workspace)
            }
        }
    }

    /**
     * A terminated workspace drops the callback silently. If startup has already completed, the
     * callback runs synchronously on the caller's thread, so the EDT guarantee holds only for the
     * deferred path below.
     */
    fun whenStarted(onStarted: () -> Unit) {
        if (lifetime.isTerminated) return
        if (startup.isCompleted) {
            onStarted()
            return
        }

        // Workspace startup may run plugin contributions on Default. Callers waiting for a shared UI
        // object must still receive the callback on EDT.
        lifetime.scope.launch(Dispatchers.Default) {
            // The terminated check inside ensureStarted covers a workspace that ends after the
            // checks above but before this coroutine runs.
            ensureStarted()
            withContext(Dispatchers.EDT) { onStarted() }
        }
    }
    internal fun toolWindowContribution(id: String) = contributions.toolWindowContribution(id)

    internal val editorTabs: IntellijEditorTabs
        get() = contributions.editorTabs

    internal val contentLifetime: Lifetime
        get() = lifetime

    internal fun isStarted(): Boolean = startup.isCompleted

    internal fun settingsPage(slot: Int) = contributions.settingsPage(slot)

    internal fun formPage(slot: Int) = contributions.formPage(slot)

    internal fun editorSelectionContribution(id: String) = contributions.editorSelectionContribution(id)

    /**
     * dispose delegates here, so platform disposal of the project service also terminates the
     * workspace lifetime and everything bound to it.
     */
    internal fun end() {
        lifetime.terminate()
    }

    internal fun workspaceActionContribution(id: String) = contributions.workspaceActionContribution(id)

    override fun dispose() {
        end()
    }
}
