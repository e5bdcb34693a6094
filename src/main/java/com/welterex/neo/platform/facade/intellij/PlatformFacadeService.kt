/*
 * Provides an application-level IntelliJ service that holds one platform facade, created when the
 * service is constructed with the scope IntelliJ injects. getInstance looks up the service and
 * returns its facade. The other companion functions build a fresh project- or disposable-bound
 * port on every call, with no caching. applicationServices reads from a separate
 * ApplicationBootstrap service instead of this one.
 */
package com.welterex.neo.platform.facade.intellij

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.diff.DiffViewerPort
import com.welterex.neo.platform.facade.files.Markers
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.platform.facade.git.Worktrees
import com.welterex.neo.platform.facade.intellij.application.ApplicationBootstrap
import com.welterex.neo.platform.facade.intellij.browser.IntellijBrowserPort
import com.welterex.neo.platform.facade.intellij.diff.IntellijDiffViewerPort
import com.welterex.neo.platform.facade.intellij.files.IntellijMarkers
import com.welterex.neo.platform.facade.intellij.files.IntellijWorkspaceFiles
import com.welterex.neo.platform.facade.intellij.git.WorktreesFactory
import com.welterex.neo.platform.facade.intellij.workspace.IntellijWorkspaceFacade
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.util.application

import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.APP)
class PlatformFacadeService(scope: CoroutineScope) {
    /**
     * Created once per service instance; the injected scope is cancelled when the service is
     * disposed, which also ends the activity tracker's message bus subscription.
     */
    private val facade: PlatformFacade =
        IntellijPlatformFacadeBootstrap(scope).create()

    @Suppress("ServiceRetrieving")
    companion object {
        // getService yields null when the service cannot be resolved; the exception message
        // includes the classloader and current ClientId to show which lookup context failed.
        fun getInstance(): PlatformFacade =
            ApplicationManager.getApplication().getService(PlatformFacadeService::class.java)?.facade ?: throw RuntimeException(
                "Cannot find service ${PlatformFacadeService::class.java.name} " +
                    "(classloader=${PlatformFacadeService::class.java.classLoader}, client=${ClientId.currentOrNull})",
            )

        fun workspace(project: Project): WorkspaceFacade = IntellijWorkspaceFacade(project)

        fun browser(project: Project): BrowserPort = IntellijBrowserPort(project)

        fun diffViewer(project: Project): DiffViewerPort = IntellijDiffViewerPort(project)

        fun markers(project: Project, parentDisposable: Disposable): Markers = IntellijMarkers(project, parentDisposable)

        fun files(parentDisposable: Disposable): WorkspaceFiles = IntellijWorkspaceFiles(parentDisposable)

        // The working directory comes from a new workspace facade for the same project, so each
        // call builds two objects.
        fun worktrees(project: Project): Worktrees =
            WorktreesFactory.worktrees(
                project,
                workspace(project).workingDirectory,
            )

        fun applicationServices(): ApplicationServices {
            val app = application
            val serviceClass = ApplicationBootstrap::class.java
            // serviceNotFoundError builds the error and the throw raises it, so bootstrap is
            // non-null afterwards.
            val bootstrap = app.getService(serviceClass) ?: throw serviceNotFoundError(app, serviceClass)
            return bootstrap.getServices()
        }
    }
}
