// Stand-ins for the IDE platform's progress: indicators, background tasks run on the pool, and modal waits shown
// as a dialog with an indeterminate bar and Cancel.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.GraphicsEnvironment
import java.util.concurrent.Future
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

interface ProgressIndicator {
    var text: String?
    var isIndeterminate: Boolean
    var fraction: Double
    val isCanceled: Boolean
    fun cancel()
}

class ProcessCanceledException : RuntimeException("Canceled")

/** The host's indicator: it keeps its state; a modal wait also shows it. */
class HostProgressIndicator : ProgressIndicator {
    @Volatile override var text: String? = null
    @Volatile override var isIndeterminate: Boolean = true
    @Volatile override var fraction: Double = 0.0
    @Volatile override var isCanceled: Boolean = false
        private set

    override fun cancel() {
        isCanceled = true
    }
}

abstract class Task(val project: Project?, val title: String, val canBeCancelled: Boolean) {
    abstract fun run(indicator: ProgressIndicator)

    abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) : Task(project, title, canBeCancelled)
}

class ProgressManager private constructor() {
    /** Runs [task] on the pool with a fresh indicator. */
    fun run(task: Task): Future<*> {
        val indicator = HostProgressIndicator().apply { text = task.title }
        return ApplicationManager.getApplication().executeOnPooledThread { task.run(indicator) }
    }

    /**
     * Runs [process] on the pool and waits for it; on the UI thread a modal dialog shows the wait, and Cancel ends
     * the wait early. False when cancelled.
     */
    @Suppress("UNUSED_PARAMETER")
    fun runProcessWithProgressSynchronously(process: Runnable, title: String, canBeCanceled: Boolean, project: Project?): Boolean {
        val application = ApplicationManager.getApplication()
        if (!SwingUtilities.isEventDispatchThread() || GraphicsEnvironment.isHeadless()) {
            process.run()
            return true
        }
        var cancelled = false
        val dialog = JDialog(null as java.awt.Frame?, title, true)
        val future = application.executeOnPooledThread {
            try {
                process.run()
            } finally {
                SwingUtilities.invokeLater { dialog.dispose() }
            }
        }
        dialog.contentPane.add(JPanel(BorderLayout(8, 8)).apply {
            add(JLabel(title), BorderLayout.NORTH)
            add(JProgressBar().apply { isIndeterminate = true }, BorderLayout.CENTER)
            if (canBeCanceled) add(JButton("Cancel").apply {
                addActionListener {
                    cancelled = true
                    dialog.dispose()
                }
            }, BorderLayout.SOUTH)
        })
        dialog.pack()
        dialog.setLocationRelativeTo(null)
        if (!future.isDone) dialog.isVisible = true
        return !cancelled
    }

    companion object {
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance(): ProgressManager = instance
    }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
