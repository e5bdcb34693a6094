/*
 * Shared test host for the telemetry tests. It points the settings and identity roots at
 * per-process and per-test places, and stands in for the platform with a fixed environment, a
 * lifetime that only collects termination actions, and a services registry. It also supplies a
 * transport that always fails. only builds interface proxies that answer a fixed set of method
 * names, and storedLines reads a store directory back as lines in file-name order.
 */
package com.welterex.neo.telemetry

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.application.ApplicationUi
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.bootstrap.ApplicationServicesRegistry
import com.welterex.neo.platform.facade.env.OutboundMedium
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.welterex.neo.telemetry.delivery.TransferAnswer
import com.welterex.neo.telemetry.delivery.TransferTransport
import java.lang.reflect.Proxy
import java.net.ProxySelector
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The process id keeps concurrent test JVMs on separate preference nodes.
 */
private val settingsRoot = "/com/welterex/neo/test-${ProcessHandle.current().pid()}"

/** Keeps the settings and the identity of test runs away from the user's own. */
internal fun isolateUserState(dir: Path) {
    // Must be set before the plug-ins start; forgetUserState clears both properties and removes
    // the node.
    System.setProperty("neo.settings.root", settingsRoot)
    System.setProperty("neo.identity.root", dir.resolve("identity").toString())
}

internal fun forgetUserState() {
    // removeNode drops the whole subtree, so settings written in one test do not leak into the
    // next.
    Preferences.userRoot().node(settingsRoot).removeNode()
    System.clearProperty("neo.settings.root")
    System.clearProperty("neo.identity.root")
}

internal fun awaitThat(condition: () -> Boolean) {
    // Polls every 10 ms and throws IllegalStateException("timed out") once five seconds pass with
    // the condition still false.
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** A destination that never answers. */
internal object Unreachable : TransferTransport {
    /**
     * Returns a Failed answer instead of throwing, so callers follow their normal failed-transfer
     * path.
     */
    override fun send(gzippedBody: ByteArray) = TransferAnswer.Failed("unreachable")
    override fun close() = Unit
}

/** The host as far as the telemetry plug-ins reach it: an environment, a lifetime and the services. */
internal class TestApplicationContext(dataDirectory: Path, version: String = "1.2.3") : ReadyApplicationContext {
    /**
     * Copy-on-write, so an action registered from another thread while terminate iterates cannot
     * break the loop.
     */
    private val terminations = CopyOnWriteArrayList<() -> Unit>()
    val environment = testEnvironment(dataDirectory, version)
    override val services: ApplicationServices = ApplicationServicesRegistry()
    override val lifetime: Lifetime = object : Lifetime {
        // terminate never cancels this scope; only the registered actions run.
        override val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
        override fun onTerminate(action: () -> Unit) { terminations += action }
        override fun child(debugName: String): TerminableLifetime = error("not used")
    }
    /**
     * The facade proxy answers only getEnvironment; the UI proxy lists nothing and throws on every
     * call.
     */
    override val facade: PlatformFacade = only(PlatformFacade::class.java, "getEnvironment" to environment)
    override val ui: ApplicationUi = only(ApplicationUi::class.java)

    /**
     * Runs the actions in registration order, and calling it twice runs them twice.
     */
    fun terminate() = terminations.forEach { it() }
}

/**
 * Proxy routes every method through the handler, including equals, hashCode and toString, so those
 * throw too unless listed; property getters are matched by their JVM names, such as "getName".
 */
internal fun <T> only(type: Class<T>, vararg answers: Pair<String, Any>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        answers.toMap()[method.name] ?: throw UnsupportedOperationException(method.name)
    })

private fun testEnvironment(dataDirectory: Path, version: String) = object : PlatformEnvironment {
    override val osName = "Linux"
    override val osVersion = "6.1"
    override val osArch = "amd64"
    override val hostProductName = "Test IDE"
    override val hostBuildNumber = "TI-1.1"
    override val hostVersionName = "1.1"
    override val pluginVersion = version
    // Every path points into the test's data directory, so nothing touches the real home.
    override val logFile: Path = dataDirectory.resolve("idea.log")
    override val dataDirectory = dataDirectory
    override val homeDirectory: Path = dataDirectory
    // ProxySelector.of(null) gives a selector that always connects directly.
    override val proxySelector: ProxySelector = ProxySelector.of(null)
    override val outboundMedium: OutboundMedium get() = error("not used")
    // Commands resolve to themselves, and the process environment is empty.
    override fun resolveExecutable(command: String) = command
    override fun processEnvironment() = emptyMap<String, String>()
}

/**
 * A missing directory reads as no lines; otherwise files are read in sorted name order, so
 * zero-padded batch files come in creation order and before pending.jsonl.
 */
internal fun storedLines(store: Path): List<String> =
    if (!Files.isDirectory(store)) emptyList()
    else Files.list(store).use { files -> files.sorted().toList() }.flatMap { Files.readAllLines(it) }
