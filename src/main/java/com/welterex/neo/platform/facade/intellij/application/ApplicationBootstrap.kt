/*
 * Owns the application-wide plugin runtime. It discovers ApplicationPlugin implementations and
 * starts and stops them through one ApplicationPluginRunner. It also exposes the shared registry
 * and the settings options the plugins contribute. Each accessor calls ensureStarted before
 * returning anything, so callers always ask the runner to start first. On dispose, the runner is
 * stopped before the lifetime ends.
 */
package com.welterex.neo.platform.facade.intellij.application

import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.application.SettingsOption
import com.welterex.neo.platform.facade.bootstrap.ApplicationPluginRunner
import com.welterex.neo.platform.facade.bootstrap.ApplicationServicesRegistry
import com.welterex.neo.platform.facade.bootstrap.discoverPlugins
import com.welterex.neo.platform.facade.intellij.PlatformFacadeService
import com.welterex.neo.platform.facade.intellij.workspace.TerminableIntellijLifetime
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class ApplicationBootstrap(private val scope: CoroutineScope) : Disposable {
    private val registry = ApplicationServicesRegistry()
    private val ui = IntellijApplicationUi()
    private val lifetime = TerminableIntellijLifetime(scope, "Acme Assistant application scope")
    /**
     * Plugins are looked up through this class's own class loader. The context is lazy, so it is
     * built only when the runner first reads it, and it holds the same registry that getServices
     * returns.
     */
    private val runner = ApplicationPluginRunner(
        discoverPlugins(ApplicationPlugin::class.java, this::class.java.classLoader),
        lazy { IntellijApplicationContext(lifetime, PlatformFacadeService.getInstance(), ui, registry) }
    )

    fun getServices(): ApplicationServices {
        ensureStarted()
        return registry
    }

    fun startInBackground() {
        scope.launch(Dispatchers.Default) { ensureStarted() }
    }

    fun ensureStarted() = runner.ensureStarted()

    internal fun isStarted() = runner.isStarted

    internal fun settingsOptions(): List<SettingsOption> {
        ensureStarted()
        return ui.settingsOptions()
    }

    fun ensureStopped() = runner.ensureStopped()

    override fun dispose() {
        try {
            ensureStopped()
        } finally {
            // This call sits in finally so the lifetime ends even if stopping throws.
            lifetime.terminate()
        }
    }
}
