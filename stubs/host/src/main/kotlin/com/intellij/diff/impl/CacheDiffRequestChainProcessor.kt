// Stand-in for the IDE platform's diff chain viewer: shows the active request of a chain side by side, with
// previous/next buttons.
package com.intellij.diff.impl

import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

interface DiffEditorViewer {
    val component: JComponent
}

class CacheDiffRequestChainProcessor(val project: Project, private val chain: SimpleDiffRequestChain) : DiffEditorViewer {
    private var index = 0
    private val title = JLabel()
    private val sides = JPanel(GridLayout(1, 2, 4, 0))
    private val previous = JButton("◀").apply { addActionListener { show(index - 1) } }
    private val next = JButton("▶").apply { addActionListener { show(index + 1) } }

    override val component: JComponent = JPanel(BorderLayout()).apply {
        add(JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            add(previous)
            add(next)
            add(title)
        }, BorderLayout.NORTH)
        add(sides, BorderLayout.CENTER)
    }

    val activeRequest: SimpleDiffRequest? get() = chain.requests.getOrNull(index)

    init {
        show(0)
    }

    private fun show(position: Int) {
        index = position.coerceIn(0, maxOf(0, chain.requests.size - 1))
        val request = activeRequest
        title.text = request?.title.orEmpty()
        previous.isEnabled = index > 0
        next.isEnabled = index < chain.requests.size - 1
        sides.removeAll()
        if (request != null) {
            val before = request.content1.document.text.lines()
            val after = request.content2.document.text.lines()
            sides.add(side(request.title1, before, after.toSet(), Color(0xF5, 0xC2, 0xC2)))
            sides.add(side(request.title2, after, before.toSet(), Color(0xC2, 0xEB, 0xC8)))
        }
        sides.revalidate()
        sides.repaint()
    }

    /** A read-only pane of [lines], tinting the lines the other side lacks. */
    private fun side(heading: String?, lines: List<String>, other: Set<String>, tint: Color): JComponent {
        val area = JTextArea(lines.joinToString("\n")).apply { isEditable = false }
        val painter = DefaultHighlighter.DefaultHighlightPainter(tint)
        var offset = 0
        for (line in lines) {
            // A line is tinted only when its text appears nowhere on the other side, so with sides
            // a,b and b,a nothing is tinted, unlike the platform, which compares lines in order.
            if (line !in other) area.highlighter.addHighlight(offset, offset + line.length, painter)
            offset += line.length + 1
        }
        return JPanel(BorderLayout()).apply {
            add(JLabel(heading.orEmpty()), BorderLayout.NORTH)
            add(JScrollPane(area), BorderLayout.CENTER)
        }
    }
}
