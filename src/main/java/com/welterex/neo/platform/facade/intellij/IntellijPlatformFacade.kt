/*
 * Implements the platform facade for JetBrains IDEs. The clipboard, environment, background tasks,
 * drag-and-drop and credential ports are fixed singleton objects. The application-active flag is
 * forwarded from the tracker passed in. The MCP server is built only on first use.
 * saveAllDocuments suspends while all open documents are saved on the EDT, and it reports
 * non-cancellation failures as FailureException.
 */
package com.welterex.neo.platform.facade.intellij

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.credentials.CredentialStore
import com.welterex.neo.platform.facade.dnd.DragAndDropPort
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.platform.facade.intellij.clipboard.IntellijClipboardPort
import com.welterex.neo.platform.facade.intellij.credentials.IntellijCredentialStore
import com.welterex.neo.platform.facade.intellij.dnd.IntellijDragAndDropPort
import com.welterex.neo.platform.facade.intellij.env.IntellijPlatformEnvironment
import com.welterex.neo.platform.facade.intellij.mcp.IntellijIdeMcpServer
import com.welterex.neo.platform.facade.intellij.progress.IntellijBackgroundTasks
import com.welterex.neo.platform.facade.mcp.IdeMcpServer
import com.welterex.neo.platform.facade.progress.BackgroundTasks
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** [PlatformFacade] implementation for JetBrains IDEs. */
internal class IntellijPlatformFacade(
    private val activity: IntellijApplicationActivityTracker,
) : PlatformFacade {
    override val clipboard: ClipboardPort = IntellijClipboardPort
    override val environment: PlatformEnvironment = IntellijPlatformEnvironment
    override val backgroundTasks: BackgroundTasks = IntellijBackgroundTasks
    override val dragAndDrop: DragAndDropPort = IntellijDragAndDropPort
    override val credentials: CredentialStore = IntellijCredentialStore
    /**
     * Reads the tracker's flow on every access, but that property is a val, so callers always get
     * the same flow instance.
     */
    override val applicationActive: StateFlow<Boolean>
        get() = activity.active
    /**
     * Built on first access and then reused; Kotlin's default lazy is synchronized, so concurrent
     * first reads create it once.
     */
    override val ideMcpServer: IdeMcpServer by lazy { IntellijIdeMcpServer() }

    override suspend fun saveAllDocuments() {
        try {
            withContext(Dispatchers.EDT) {
                FileDocumentManager.getInstance().saveAllDocuments()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // For example, an IOException becomes Failure.Unknown("java.io.IOException") with the
            // original kept as the cause; Throwables that are not Exceptions pass through
            // unwrapped.
            throw FailureException(Failure.Unknown(e::class.java.name), e)
        }
    }
}
