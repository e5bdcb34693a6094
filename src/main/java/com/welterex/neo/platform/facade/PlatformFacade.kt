package com.welterex.neo.platform.facade

import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.credentials.CredentialStore
import com.welterex.neo.platform.facade.dnd.DragAndDropPort
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.platform.facade.mcp.IdeMcpServer
import com.welterex.neo.platform.facade.progress.BackgroundTasks
import kotlinx.coroutines.flow.StateFlow

/**
 * [PlatformFacade] — the consumer-facing IDE surface.
 *
 * It exposes IDE-abstraction **interfaces and value objects only**; no platform class
 * appears in its signatures.
 *
 * Being a single interface it is trivially mockable for unit tests of consumers.
 */
interface PlatformFacade {

    /** Clipboard operations. No IJ class. */
    val clipboard: ClipboardPort

    /** IDE environment accessors. No IJ class. */
    val environment: PlatformEnvironment

    /** Background-task bridge. */
    val backgroundTasks: BackgroundTasks

    /**
     * Drag-and-drop port.
     * No IJ type in the signature.
     */
    val dragAndDrop: DragAndDropPort

    /** Saves all modified editor documents. */
    suspend fun saveAllDocuments()

    /**
     * Secure credential storage.
     * No IJ type in the signature.
     */
    val credentials: CredentialStore

    /** Application-active state. Value object only — no IJ type. */
    val applicationActive: StateFlow<Boolean>

    /** MCP server data for IDE tool exposure. No IJ type. */
    val ideMcpServer: IdeMcpServer
}
