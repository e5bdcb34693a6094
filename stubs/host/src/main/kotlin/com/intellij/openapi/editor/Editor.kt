// Stand-in for the IDE platform's text editor: a Swing text area over a Document, with a gutter, markup
// highlighters painted over the text and in the gutter, and components embedded under lines. EditorFactory
// creates and releases editors and tells listeners.
package com.intellij.openapi.editor

import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.showActionGroupPopup
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiFile
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import javax.swing.TransferHandler
import com.intellij.openapi.editor.event.EditorEventMulticaster
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.LineMarkerRendererEx
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Rectangle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.IntSupplier
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SizeRequirements
import javax.swing.plaf.basic.BasicTextAreaUI
import javax.swing.text.BoxView
import javax.swing.text.Element
import javax.swing.text.View

data class LogicalPosition(val line: Int, val column: Int)

data class VisualPosition(val line: Int, val column: Int)

class Caret internal constructor(private val editor: HostEditor) {
    val offset: Int get() = editor.textArea.caretPosition

    val logicalPosition: LogicalPosition
        get() {
            val line = editor.document.getLineNumber(offset)
            return LogicalPosition(line, offset - editor.document.getLineStartOffset(line))
        }
}

class CaretModel internal constructor(private val editor: HostEditor) {
    /**
     * This is always a single caret, made fresh on each call. The platform's CaretModel lists
     * every caret of a multi-caret editor.
     */
    val allCarets: List<Caret> get() = listOf(Caret(editor))
    val offset: Int get() = editor.textArea.caretPosition
}

class SelectionModel internal constructor(private val editor: HostEditor) {
    val hasSelection: Boolean get() = editor.textArea.selectionStart != editor.textArea.selectionEnd
    /**
     * There is one range, the text area's selection, for both starts and ends. The platform gives
     * one entry per caret for a block or multi-caret selection.
     */
    val blockSelectionStarts: IntArray get() = intArrayOf(editor.textArea.selectionStart)
    val blockSelectionEnds: IntArray get() = intArrayOf(editor.textArea.selectionEnd)

    fun setSelection(start: Int, end: Int) = editor.textArea.select(start, end)
}

class ScrollingModel internal constructor(private val editor: HostEditor) {
    val visibleArea: Rectangle get() = editor.textArea.visibleRect
}

interface Editor {
    val document: Document
    val project: Project?
    val markupModel: MarkupModel
    val selectionModel: SelectionModel
    val caretModel: CaretModel
    val scrollingModel: ScrollingModel
    val lineHeight: Int
    val backgroundColor: Color
    val component: JComponent
    val contentComponent: JComponent
    val isDisposed: Boolean

    fun visualLineToY(visualLine: Int): Int
    fun logicalToVisualPosition(position: LogicalPosition): VisualPosition
}

/** The host's one editor implementation. */
class HostEditor internal constructor(override val document: Document, override val project: Project?) : EditorEx {
    /** The height of the components embedded above each line, by line. */
    private var roomAbove = emptyMap<Int, Int>()

    internal val textArea: JTextArea = object : JTextArea(document.swingDocument) {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            for (highlighter in markupModel.allHighlighters) highlighter.customRenderer?.paint(this@HostEditor, highlighter, g)
        }
    }.apply {
        // The lines are laid out as paragraphs (the document's bidi property) in a box that leaves room above a
        // line for the components embedded there.
        document.putProperty("i18n", true)
        setUI(object : BasicTextAreaUI() {
            override fun create(elem: Element): View = if (elem.isLeaf) super.create(elem) else LinesWithRoom(elem)
        })
        // Embedded components keep their width (full-width ones: the text area's) and follow their preferred
        // height, one under the other in the room above their line.
        layout = object : java.awt.LayoutManager {
            override fun addLayoutComponent(name: String?, comp: java.awt.Component?) = Unit
            override fun removeLayoutComponent(comp: java.awt.Component?) = Unit
            override fun preferredLayoutSize(parent: java.awt.Container) = parent.size
            override fun minimumLayoutSize(parent: java.awt.Container) = Dimension(0, 0)
            override fun layoutContainer(parent: java.awt.Container) {
                val lines = parent.components.map { ((it as JComponent).getClientProperty(LINE_BELOW) as IntSupplier).asInt }
                val room = parent.components.indices.groupBy { lines[it] }.mapValues { (_, all) -> all.sumOf { parent.getComponent(it).preferredSize.height } }
                if (room != roomAbove) {
                    roomAbove = room
                    ui.getRootView(this@apply).getView(0).preferenceChanged(null, false, true)
                    gutterComponentEx.revalidate()
                    gutterComponentEx.repaint()
                    repaint()
                }
                val taken = mutableMapOf<Int, Int>()
                parent.components.forEachIndexed { i, it ->
                    val y = visualLineToY(lines[i]) - room.getValue(lines[i]) + taken.getOrDefault(lines[i], 0)
                    taken[lines[i]] = taken.getOrDefault(lines[i], 0) + it.preferredSize.height
                    it.setBounds(it.x, y, if ((it as JComponent).getClientProperty(FULL_WIDTH) == true) parent.width else it.width, it.preferredSize.height)
                }
            }
        }
        // The font is fixed here. The platform's editor takes its font family and size from the
        // editor color scheme.
        font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13)
        addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) = popup(e)
            override fun mouseReleased(e: java.awt.event.MouseEvent) = popup(e)
        })
        transferHandler = CopyWithPostProcessors(this@HostEditor, transferHandler)
    }

    private val file get() = FileDocumentManager.getInstance().getFile(document)

    /** The editor's context menu: the actions of the group "EditorPopupMenu". */
    private fun popup(e: java.awt.event.MouseEvent) {
        if (!e.isPopupTrigger) return
        val group = ActionManager.getInstance().getAction("EditorPopupMenu") as? ActionGroup ?: return
        showActionGroupPopup(
            group, textArea, e.x, e.y,
            mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to this, CommonDataKeys.VIRTUAL_FILE.name to file),
        )
    }

    override val gutterComponentEx: JComponent = object : JComponent() {
        // The gutter is a fixed 40 pixels wide. The platform's gutter sizes itself to the number
        // of digits in its line numbers and to the icons and markers it shows.
        override fun getPreferredSize() = Dimension(40, textArea.preferredSize.height)

        override fun paintComponent(g: Graphics) {
            g.color = Color(0x90, 0x90, 0x90)
            val lines = maxOf(1, document.lineCount)
            for (line in 0 until lines) g.drawString("${line + 1}", 4, visualLineToY(line) + textArea.getFontMetrics(textArea.font).ascent)
            for (highlighter in markupModel.allHighlighters) {
                val renderer = highlighter.lineMarkerRenderer ?: continue
                val first = document.getLineNumber(highlighter.startOffset.coerceAtMost(document.textLength))
                val last = document.getLineNumber(highlighter.endOffset.coerceAtMost(document.textLength))
                val top = visualLineToY(first)
                val area = Rectangle(if (renderer is LineMarkerRendererEx) 0 else width - 8, top, 8, visualLineToY(last) + lineHeight - top)
                renderer.paint(this@HostEditor, g, area)
            }
        }
    }

    override val markupModel = MarkupModel {
        textArea.repaint()
        gutterComponentEx.repaint()
    }
    override val selectionModel = SelectionModel(this)
    override val caretModel = CaretModel(this)
    override val scrollingModel = ScrollingModel(this)

    override val component: JComponent = JScrollPane(textArea).apply { setRowHeaderView(gutterComponentEx) }
    override val contentComponent: JComponent get() = textArea

    override val lineHeight: Int get() = textArea.getFontMetrics(textArea.font).height
    override val backgroundColor: Color get() = textArea.background

    override var isDisposed: Boolean = false
        internal set

    override fun visualLineToY(visualLine: Int): Int =
        textArea.insets.top + visualLine * lineHeight + roomAbove.filterKeys { it <= visualLine }.values.sum()

    /**
     * The line and column are copied as they are. The platform's editor maps between logical and
     * visual positions through folding, soft wraps and tab widths, so its visual line or column
     * can differ from the logical one.
     */
    override fun logicalToVisualPosition(position: LogicalPosition) = VisualPosition(position.line, position.column)

    /** The document's lines one under the other, each at its own height, with [roomAbove] left free above it. */
    private inner class LinesWithRoom(root: Element) : BoxView(root, Y_AXIS) {
        override fun layoutMajorAxis(targetSpan: Int, axis: Int, offsets: IntArray, spans: IntArray) {
            var y = 0
            for (i in offsets.indices) {
                y += roomAbove[i] ?: 0
                offsets[i] = y
                spans[i] = getView(i).getPreferredSpan(axis).toInt()
                y += spans[i]
            }
        }

        override fun calculateMajorAxisRequirements(axis: Int, r: SizeRequirements?): SizeRequirements =
            super.calculateMajorAxisRequirements(axis, r).apply { preferred += roomAbove.values.sum() }
    }

    companion object {
        /** An embedded component's client property: an [IntSupplier] of the line it is shown above. */
        internal const val LINE_BELOW = "host.lineBelow"

        /** An embedded component's client property: true when it is as wide as the text area. */
        internal const val FULL_WIDTH = "host.fullWidth"
    }
}

class EditorFactory private constructor() {
    private val editors = CopyOnWriteArrayList<Editor>()
    private val listeners = CopyOnWriteArrayList<EditorFactoryListener>()

    val eventMulticaster = EditorEventMulticaster()

    val allEditors: Array<Editor> get() = editors.toTypedArray()

    fun createEditor(document: Document, project: Project?): Editor {
        val editor = HostEditor(document, project)
        editors += editor
        listeners.forEach { it.editorCreated(EditorFactoryEvent(editor)) }
        return editor
    }

    fun releaseEditor(editor: Editor) {
        if (!editors.remove(editor)) return
        (editor as? HostEditor)?.isDisposed = true
        listeners.forEach { it.editorReleased(EditorFactoryEvent(editor)) }
    }

    fun addEditorFactoryListener(listener: EditorFactoryListener, parent: Disposable) {
        listeners += listener
        Disposer.register(parent) { listeners -= listener }
    }

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance(): EditorFactory = instance
    }
}

/** Something shown inside an editor; disposing removes it. */
interface Inlay<T : Any> : Disposable {
    val renderer: T
}

/** Copies the selected text together with what the registered copy post-processors add for the selection. */
private class CopyWithPostProcessors(private val editor: HostEditor, private val base: TransferHandler) : TransferHandler() {
    override fun getSourceActions(c: JComponent): Int = COPY_OR_MOVE

    override fun createTransferable(c: JComponent): Transferable {
        val text = editor.textArea.selectedText.orEmpty()
        val file = FileDocumentManager.getInstance().getFile(editor.document)
        val extra: List<TextBlockTransferableData> = if (file == null) emptyList() else CopyPastePostProcessor.EP_NAME.extensionList.flatMap {
            it.collectTransferableData(PsiFile(file), editor, editor.selectionModel.blockSelectionStarts, editor.selectionModel.blockSelectionEnds)
        }
        return object : Transferable {
            override fun getTransferDataFlavors(): Array<DataFlavor> = arrayOf(DataFlavor.stringFlavor) + extra.map { it.getFlavor() }
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor in transferDataFlavors
            override fun getTransferData(flavor: DataFlavor): Any =
                extra.firstOrNull { it.getFlavor() == flavor } ?: StringSelection(text).getTransferData(flavor)
        }
    }

    override fun exportDone(source: JComponent, data: Transferable?, action: Int) {
        if (action == MOVE) editor.textArea.replaceSelection("")
    }

    override fun canImport(support: TransferSupport): Boolean = base.canImport(support)

    override fun importData(support: TransferSupport): Boolean = base.importData(support)
}
