/*
 * Connects a host-side tab model to the IntelliJ editor area, where every tab is shown as an
 * EditorTabFile looked up by its EditorTabId. Requests to open, focus and close are queued onto
 * the UI thread and act on that file. Platform events come back through TabListener and keep three
 * things in step: per-tab title collectors, per-tab selection lamps and the closed stream. Both
 * message-bus connections and all title collectors live in the lifetime's scope, so ending that
 * lifetime stops everything.
 *
 * Declares a private logger for this file, created through KotlinLogging.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import com.welterex.neo.platform.facade.intellij.workspace.openEditorFocused
import com.welterex.neo.platform.facade.workspace.EditorTabContent
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.platform.facade.workspace.EditorTabs
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerKeys
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * The IntelliJ editor tab area.
 *
 * It is the bridge between the host's tab model and the real IntelliJ editor area:
 *
 * - A tab's content is its registered [EditorTabContent]; each tab is backed by a file from
 *   [EditorTabFileSystem].
 * - **[open]/[focus]/[close]** drive the editor through that file.
 * - **The tab title** follows the registered title source and is kept in the file's title.
 * - **The selection lamp** mirrors "is this tab one the editor is showing".
 * - **Close notification** emits when the platform really closes such a file,
 *   except while the project itself is closing.
 *
 * @param fileSystems creates the tab file system lazily, on first use.
 */
class IntellijEditorTabs(
    private val project: Project,
    private val lifetime: Lifetime,
    private val fileSystems: () -> EditorTabFileSystem,
) : EditorTabs {

    /** The system that maps tab ids to platform files. */
    private val fileSystem: EditorTabFileSystem by lazy(fileSystems)

    /**
     * Every title collector runs in this scope, and when its job completes, both bus connections
     * are disconnected.
     */
    private val scope: CoroutineScope = lifetime.scope

    /**
     * Holds the most recently registered content. It stays null until register is called, and
     * title tracking suspends until then.
     */
    private val contentFlow = MutableStateFlow<EditorTabContent?>(null)

    val content: StateFlow<EditorTabContent?> = contentFlow.asStateFlow()

    /** Keeps a file title in sync with the tab's registered title source. */
    private val titleJobs = ConcurrentHashMap<EditorTabId, Job>()

    /**
     * One lamp per id that a caller asked about through selected. refresh only updates ids that
     * are already in this map.
     */
    private val selection = ConcurrentHashMap<EditorTabId, MutableStateFlow<Boolean>>()

    /**
     * The buffer has no practical bound, so tryEmit in closeIfGone never has to suspend and never
     * returns false.
     */
    private val closedTabs = MutableSharedFlow<EditorTabId>(extraBufferCapacity = Int.MAX_VALUE)

    override val closed: Flow<EditorTabId> = closedTabs.asSharedFlow()

    /** Set when the project is on its way out, so those closes are not reported as user closes. */
    @Volatile
    private var projectClosing = false

    init {
        val connection = project.messageBus.connect()
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, TabListener())

        // The project's tabs close with it. That is not the user closing a tab.
        val applicationConnection = application.messageBus.connect()
        applicationConnection.subscribe(
            ProjectCloseListener.TOPIC,
            object : ProjectCloseListener {
                override fun projectClosing(project: Project) {
                    if (project == this@IntellijEditorTabs.project) {
                        projectClosing = true
                    }
                }
            },
        )

        // Disconnecting here ties both subscriptions to the lifetime, so the listeners stop once
        // the scope ends.
        scope.coroutineContext.job.invokeOnCompletion {
            connection.disconnect()
            applicationConnection.disconnect()
        }
    }

    /** A new lifetime for an editor, taken from ours. */
    internal fun editorLifetime(): TerminableLifetime = lifetime.child("neo-editor-tab")

    /**
     * A later call replaces the earlier content. Title collectors that already started keep the
     * content they first received.
     */
    override fun register(content: EditorTabContent) {
        contentFlow.value = content
    }

    override fun open(id: EditorTabId, near: EditorTabId?) {
        logger.info { "Editor tab open requested: $id, near ${near ?: ""}" }
        // Work on the editor runs later on the UI thread and is skipped if the project has been
        // disposed by then.
        application.invokeLater({
            // Make the pane showing the neighbour current, so the tab opens next to it.
            if (near != null) windowShowing(near)?.let { window ->
                FileEditorManagerEx.getInstanceEx(project).setCurrentWindow(window)
            }

            openFile(id)
        }, project.disposed)
    }

    /**
     * The pane showing the tab [id], preferring one where it is the selected file.
     */
    private fun windowShowing(id: EditorTabId): EditorWindow? {
        // If the neighbour has no file, the current window is left as it is, and the tab opens
        // wherever the editor puts it.
        val file = openedFile(id) ?: return null
        val windows = FileEditorManagerEx.getInstanceEx(project).windows.filter { it.isFileOpen(file) }
        // With split panes, the pane where the neighbour is the selected tab is chosen over one
        // where it is only open in the background.
        return windows.firstOrNull { it.selectedFile == file } ?: windows.firstOrNull()
    }

    override fun focus(id: EditorTabId) {
        application.invokeLater({
            val file = openedFile(id)
            // Focus never reopens a tab: it only re-opens a file that is still open, which brings
            // that file to the front.
            if (file != null && FileEditorManager.getInstance(project).isFileOpen(file)) {
                openFile(id)
            }
        }, project.disposed)
    }

    override fun close(id: EditorTabId) {
        logger.info { "Editor tab close requested: $id" }
        application.invokeLater({
            val file = openedFile(id)
            // Closing fires fileClosed on TabListener, and all cleanup and the closed notification
            // happen there.
            if (file != null) FileEditorManager.getInstance(project).closeFile(file)
        }, project.disposed)
    }

    override fun selected(id: EditorTabId): StateFlow<Boolean> {
        var created = false
        // The created flag is only set inside the factory, so only the caller that actually adds
        // the lamp schedules a refresh. Without that refresh, a new lamp would read false until
        // the next selection event.
        val flow = selection.computeIfAbsent(id) {
            created = true
            MutableStateFlow(false)
        }
        if (created) {
            application.invokeLater({ refresh() }, project.disposed)
        }
        return flow.asStateFlow()
    }

    /**
     * Open the file in the **focused** window.
     */
    private fun openFile(id: EditorTabId) {
        // Preview tabs are turned off so that the next file opened does not reuse this tab. fileOf
        // always yields a file, while openedFile may yield null.
        val descriptor = OpenFileDescriptor(project, fileOf(id)).setUsePreviewTab(false)

        FileEditorManager.getInstance(project).openEditorFocused(descriptor)
    }

    private fun fileOf(id: EditorTabId): EditorTabFile = fileSystem.fileOf(id)

    /** The file of the tab, or `null` when there is none. */
    private fun openedFile(id: EditorTabId): EditorTabFile? = fileSystem.find(id)

    /** Push the editor's current selection to the lamps. */
    private fun refresh() {
        // selectedFiles holds one entry per split pane, so a tab counts as selected if it is the
        // front tab in any pane. Files that are not EditorTabFile are dropped.
        val selected = FileEditorManager.getInstance(project).selectedFiles
            .mapNotNullTo(LinkedHashSet()) { (it as? EditorTabFile)?.id }
        // Every known lamp is rewritten, so lamps turn off as well as on. For example, if tab A is
        // selected and tab B is not, A becomes true and B becomes false.
        for ((id, flow) in selection) {
            flow.value = id in selected
        }
    }

    /**
     * Keep the file title in sync with the host's title source.
     *
     * The editor tab title is updated on the EDT.
     */
    private fun trackTitle(file: EditorTabFile) {
        // computeIfAbsent keeps one collector per id, even if the same file is opened again in
        // another pane. closeIfGone removes and cancels that collector.
        titleJobs.computeIfAbsent(file.id) {
            scope.launch {
                // Suspends until some content is registered, then follows that content's title
                // flow for this id.
                contentFlow.filterNotNull().first().title(file.id).collect { title ->
                    file.title = title

                    // The file's title field is set on the collector's thread, but the visible tab
                    // is only repainted on the UI thread, and only while the project is still
                    // alive.
                    withContext(Dispatchers.EDT) {
                        if (!project.isDisposed) FileEditorManagerEx.getInstanceEx(project).updateTabTitle(file)
                    }
                }
            }
        }
    }

    /**
     * Called when a file has left the editor.
     *
     * "Closed" is decided by whether the file is still open now, not by who closed it.
     */
    private fun closeIfGone(source: FileEditorManager, file: EditorTabFile) {
        // A file that is still open in another pane has not really been closed, so only the lamps
        // are refreshed.
        if (source.isFileOpen(file)) {
            refresh()
            return
        }

        logger.info { "Editor tab closed: ${file.id}, project closing $projectClosing" }
        val id = file.id

        // Per-tab state is cleared before the event is emitted, so a listener that reopens the id
        // starts again from a clean state.
        titleJobs.remove(id)?.cancel()
        selection.remove(id)
        fileSystem.forget(file.id)

        // During a project shutdown the tabs disappear without a closed event, so the host still
        // treats them as open.
        if (!projectClosing) closedTabs.tryEmit(id)

        refresh()
    }

    private inner class TabListener : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
            if (file !is EditorTabFile) return
            logger.info { "Editor tab opened: ${file.id}" }

            // A file the platform opened by itself, for example when restoring the editor, is
            // handed to the file system here.
            fileSystem.adopt(file)

            trackTitle(file)
            refresh()
        }

        override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
            if (file !is EditorTabFile) return

            // The file is closed only to be opened again at once, so its title job, lamp and file
            // mapping are kept and only the lamps are refreshed.
            if (file.getUserData(FileEditorManagerKeys.CLOSING_TO_REOPEN) == true) {
                logger.info { "Editor tab closing to reopen: ${file.id}" }
                refresh()
                return
            }

            closeIfGone(source, file)
        }

        override fun selectionChanged(event: FileEditorManagerEvent) {
            refresh()
        }
    }

    private companion object {
        /** The lifetime name for editors opened through the tab host. */
        const val EDITOR_LIFETIME = "neo-editor-tab"
    }
}
