// Stand-in for the IDE platform's Application: the application-wide component manager, with the UI thread
// (Swing's event dispatch thread), a pool for background work and read actions (plain calls here).
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Condition
import java.awt.GraphicsEnvironment
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

class Application : ComponentManager("application") {
    private val pool = Executors.newCachedThreadPool { runnable -> Thread(runnable, "host pool").apply { isDaemon = true } }

    /** Whether an IDE frame has focus. */
    @Volatile
    var isActive: Boolean = false

    val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

    var isUnitTestMode: Boolean = false

    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    /** Skips [runnable] when [expired] holds by the time it would run. */
    fun invokeLater(runnable: Runnable, expired: Condition<*>) = SwingUtilities.invokeLater {
        @Suppress("UNCHECKED_CAST")
        if (!(expired as Condition<Any?>).value(null)) runnable.run()
    }

    fun invokeAndWait(runnable: Runnable) {
        if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
    }

    fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

    fun <T> runReadAction(computable: Computable<T>): T = computable.compute()

    fun runWriteAction(runnable: Runnable) = runnable.run()

    override fun dispose() {
        super.dispose()
        pool.shutdown()
    }
}

object ApplicationManager {
    @Volatile
    private var current: Application? = null

    @JvmStatic
    fun getApplication(): Application = current ?: synchronized(this) { current ?: Application().also { current = it } }

    /** Replaces the application (the host at start, or a test with a fresh one). */
    @JvmStatic
    fun setApplication(application: Application) {
        current = application
    }
}
