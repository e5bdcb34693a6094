// Stand-in for the IDE platform's editor area: one tabbed pane per project holding a tab per open file. A file
// opens in the editors of the registered FileEditorProviders that accept it (else a text editor for a local
// file, or the diff viewer for a diff file); tab titles and icons come from the registered title and icon
// providers; listeners hear opened, closed and selection changes.
package com.intellij.openapi.fileEditor

import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithTabName
import com.intellij.ide.FileIconProvider
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.showActionGroupPopup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFilePathWrapper
import com.intellij.util.messages.Topic
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeListener
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane

enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, HIDE_OTHER_EDITORS, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR }

interface FileEditorProvider {
    fun accept(project: Project, file: VirtualFile): Boolean
    fun acceptRequiresReadAction(): Boolean = true
    fun createEditor(project: Project, file: VirtualFile): FileEditor
    fun getEditorTypeId(): String
    fun getPolicy(): FileEditorPolicy

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<FileEditorProvider>("com.intellij.fileEditorProvider")
    }
}

/** Something that names a file (and a place in it) to open. */
interface FileEditorNavigatable {
    val file: VirtualFile
}

class OpenFileDescriptor(val project: Project, override val file: VirtualFile, val line: Int = -1, val column: Int = -1) :
    FileEditorNavigatable {
    var usePreviewTab: Boolean = true
        private set

    fun setUsePreviewTab(usePreviewTab: Boolean): OpenFileDescriptor = apply { this.usePreviewTab = usePreviewTab }
}

data class FileEditorOpenRequest(val requestFocus: Boolean = true) {
    fun withRequestFocus(requestFocus: Boolean) = copy(requestFocus = requestFocus)

    companion object {
        @JvmStatic
        fun withFocus(requestFocus: Boolean) = FileEditorOpenRequest(requestFocus)

        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun fromDescriptor(descriptor: FileEditorNavigatable) = FileEditorOpenRequest()
    }
}

class FileEditorManagerEvent(val manager: FileEditorManager, val oldFile: VirtualFile?, val newFile: VirtualFile?)

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}
    fun selectionChanged(event: FileEditorManagerEvent) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor manager", FileEditorManagerListener::class.java)
    }
}

object FileEditorManagerKeys {
    @JvmField
    val CLOSING_TO_REOPEN: Key<Boolean> = Key.create("CLOSING_TO_REOPEN")
}

/** The host's text editor of a local file. */
class HostTextEditor(project: Project, private val file: VirtualFile) : UserDataHolderBase(), TextEditor {
    private val editor: Editor = EditorFactory.getInstance().createEditor(checkNotNull(FileDocumentManager.getInstance().getDocument(file)), project)

    override fun getEditor(): Editor = editor
    override fun getComponent(): JComponent = editor.component
    override fun getPreferredFocusedComponent(): JComponent = editor.contentComponent
    override fun getName(): String = "Text"
    override fun getFile(): VirtualFile = file
    /**
     * State is never applied and property listeners are dropped, where a platform text editor
     * restores caret and scroll position from its state and reports its changes to listeners.
     */
    override fun setState(state: FileEditorState) = Unit
    override fun isModified(): Boolean = FileDocumentManager.getInstance().isDocumentUnsaved(editor.document)
    override fun isValid(): Boolean = file.isValid
    override fun addPropertyChangeListener(listener: PropertyChangeListener) = Unit
    override fun removePropertyChangeListener(listener: PropertyChangeListener) = Unit
    override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}

abstract class FileEditorManager(val project: Project) {
    private class Opened(val file: VirtualFile, val editors: List<FileEditor>, val panel: JPanel, val top: JPanel, val title: JLabel)

    private val opened = mutableListOf<Opened>()

    /** The editor area: one tab per open file. */
    val component = JTabbedPane()

    private var lastSelected: VirtualFile? = null

    init {
        component.addChangeListener {
            val selected = selectedFiles.firstOrNull()
            if (selected != lastSelected) {
                val event = FileEditorManagerEvent(this, lastSelected, selected)
                lastSelected = selected
                publisher().selectionChanged(event)
            }
        }
    }

    private fun publisher() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    val openFiles: Array<VirtualFile> get() = opened.map { it.file }.toTypedArray()

    val selectedFiles: Array<VirtualFile>
        get() = opened.getOrNull(component.selectedIndex)?.let { arrayOf(it.file) } ?: emptyArray()

    val selectedEditor: FileEditor? get() = opened.getOrNull(component.selectedIndex)?.editors?.firstOrNull()

    val selectedTextEditor: Editor? get() = (selectedEditor as? TextEditor)?.editor

    val allEditors: Array<FileEditor> get() = opened.flatMap { it.editors }.toTypedArray()

    fun getEditors(file: VirtualFile): Array<FileEditor> = opened.firstOrNull { it.file == file }?.editors?.toTypedArray() ?: emptyArray()

    fun isFileOpen(file: VirtualFile): Boolean = opened.any { it.file == file }

    fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
        val index = opened.indexOfFirst { it.file == file }
        if (index >= 0) {
            // An open file is only selected again, and focusEditor is not applied to it, unlike
            // the platform, which moves focus to its editor when asked.
            component.selectedIndex = index
            return opened[index].editors.toTypedArray()
        }
        val editors = createEditors(file)
        if (editors.isEmpty()) return emptyArray()
        val top = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        val panel = JPanel(BorderLayout())
        panel.add(top, BorderLayout.NORTH)
        // Only the first editor's component is shown, while the platform lets the user switch
        // between all of a file's editors.
        panel.add(editors.first().component, BorderLayout.CENTER)
        val entry = Opened(file, editors, panel, top, JLabel())
        opened += entry
        component.addTab(null, panel)
        component.setTabComponentAt(component.tabCount - 1, tabHeader(entry))
        updateFileName(file)
        publisher().fileOpened(this, file)
        component.selectedComponent = panel
        if (focusEditor) editors.first().preferredFocusedComponent?.requestFocusInWindow()
        return editors.toTypedArray()
    }

    /**
     * A tab's header: its title, a menu of the editor's tab actions and the group "EditorTabsEntryPoint", and a
     * close button; a click selects the tab, a right click shows the group "EditorTabPopupMenu".
     */
    private fun tabHeader(entry: Opened) = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
        isOpaque = false
        val data = mapOf(
            CommonDataKeys.PROJECT.name to project,
            CommonDataKeys.VIRTUAL_FILE.name to entry.file,
            PlatformDataKeys.FILE_EDITOR.name to entry.editors.first(),
        )
        add(entry.title)
        add(flatButton("⋮") { button ->
            val group = DefaultActionGroup()
            entry.editors.first().tabActions?.let(group::add)
            (ActionManager.getInstance().getAction("EditorTabsEntryPoint") as? ActionGroup)?.let(group::add)
            showActionGroupPopup(group, button, 0, button.height, data)
        })
        add(flatButton("×") { closeFile(entry.file) })
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                component.selectedComponent = entry.panel
                popup(e)
            }

            override fun mouseReleased(e: MouseEvent) = popup(e)

            private fun popup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val group = ActionManager.getInstance().getAction("EditorTabPopupMenu") as? ActionGroup ?: return
                showActionGroupPopup(group, this@apply, e.x, e.y, data)
            }
        })
    }

    private fun flatButton(text: String, onClick: (JButton) -> Unit) = JButton(text).apply {
        isBorderPainted = false
        isContentAreaFilled = false
        addActionListener { onClick(this) }
    }

    private fun createEditors(file: VirtualFile): List<FileEditor> {
        val providers = FileEditorProvider.EP_NAME.extensionList.filter { it.accept(project, file) }
        // Provider policies and order are ignored, and the text editor is used only when no
        // provider accepts; in the platform the text editor is a provider itself, and policies
        // such as HIDE_DEFAULT_EDITOR decide whether it stays.
        if (providers.isNotEmpty()) return providers.map { it.createEditor(project, file) }
        return when {
            file is DiffViewerVirtualFile -> listOf(DiffEditorViewerFileEditor(file, file.createViewer(project)))
            file.isInLocalFileSystem && !file.isDirectory -> listOf(HostTextEditor(project, file))
            else -> emptyList()
        }
    }

    fun closeFile(file: VirtualFile) {
        val index = opened.indexOfFirst { it.file == file }
        if (index < 0) return
        val entry = opened.removeAt(index)
        component.removeTabAt(index)
        entry.editors.forEach(Disposer::dispose)
        publisher().fileClosed(this, file)
    }

    /** Shows the file's current title (from the title providers) and icon (from the icon providers) on its tab. */
    fun updateFileName(file: VirtualFile) {
        val entry = opened.firstOrNull { it.file == file } ?: return
        val title = EditorTabTitleProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getEditorTabTitle(project, file) }
            ?: (file as? DiffVirtualFileWithTabName)?.getEditorTabName(project, entry.editors)
            ?: (file as? VirtualFilePathWrapper)?.getPresentablePath()
            ?: file.presentableName
        entry.title.text = title
        entry.title.icon = FileIconProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getIcon(file, 0, project) }
    }

    fun requestOpenFile(file: VirtualFile, request: FileEditorOpenRequest) {
        openFile(file, request.requestFocus)
    }

    fun requestOpenTextEditor(descriptor: OpenFileDescriptor, request: FileEditorOpenRequest) {
        requestOpenEditor(descriptor, request)
    }

    fun requestOpenEditor(descriptor: FileEditorNavigatable, request: FileEditorOpenRequest) {
        val editors = openFile(descriptor.file, request.requestFocus)
        val place = descriptor as? OpenFileDescriptor ?: return
        val editor = editors.filterIsInstance<TextEditor>().firstOrNull()?.editor ?: return
        if (place.line >= 0 && place.line < editor.document.lineCount) {
            val start = editor.document.getLineStartOffset(place.line)
            val offset = (start + maxOf(0, place.column)).coerceAtMost(editor.document.getLineEndOffset(place.line))
            editor.selectionModel.setSelection(offset, offset)
        }
    }

    fun addTopComponent(editor: FileEditor, component: JComponent) {
        opened.firstOrNull { editor in it.editors }?.top?.apply {
            add(component)
            revalidate()
        }
    }

    fun removeTopComponent(editor: FileEditor, component: JComponent) {
        opened.firstOrNull { editor in it.editors }?.top?.apply {
            remove(component)
            revalidate()
        }
    }

    internal fun editorWindow(): EditorWindow = EditorWindow(this)

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = com.intellij.openapi.fileEditor.ex.FileEditorManagerEx.getInstanceEx(project)
    }
}
