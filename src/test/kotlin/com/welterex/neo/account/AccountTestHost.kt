/*
 * Hosts the account plug-in in tests the way the IDE runs it. System properties and a per-process
 * preferences node point its settings at the stub servers, and an in-memory map keeps the
 * credentials. AccountApplication runs the plug-in through the real plug-in runner with a
 * hand-built context, whose facade and UI are reflection proxies that answer only the getters
 * named for them. awaitThat, browse and signInAs act as the test's clock and browser. pointAt must
 * run before an application starts, and forgetSettings after it stops.
 */
package com.welterex.neo.account

import com.welterex.neo.account.bootstrap.AccountApplicationPlugin
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.application.ApplicationUi
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.bootstrap.ApplicationPluginRunner
import com.welterex.neo.platform.facade.bootstrap.ApplicationServicesRegistry
import com.welterex.neo.platform.facade.credentials.CredentialKey
import com.welterex.neo.platform.facade.credentials.CredentialStore
import com.welterex.neo.platform.facade.env.OutboundMedium
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.welterex.neo.stubs.servers.StubServers
import java.lang.reflect.Proxy
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The process id in the node path gives each test process its own settings node, apart from the
 * user's own settings.
 */
private val settingsRoot = "/com/welterex/neo/account-test-${ProcessHandle.current().pid()}"

/** Points the plug-in's settings at [servers] (as -Dneo.* would) and keeps the user's own settings apart. */
internal fun pointAt(servers: StubServers) {
    System.setProperty("neo.settings.root", settingsRoot)
    servers.settings().forEach { (key, value) -> System.setProperty(key, value) }
}

internal fun forgetSettings(servers: StubServers) {
    // Clears the same keys pointAt set and removes the whole preferences node, along with anything
    // the plug-in wrote there.
    servers.settings().keys.forEach(System::clearProperty)
    System.clearProperty("neo.settings.root")
    Preferences.userRoot().node(settingsRoot).removeNode()
}

/** The IDE's password safe, kept in memory across the "restarts" of one test. */
internal class MemoryCredentials : CredentialStore {
    /**
     * Public, so tests can check what a sign-in stored or that nothing is left.
     */
    val secrets = ConcurrentHashMap<CredentialKey, String>()
    override suspend fun read(key: CredentialKey): String? = secrets[key]
    override suspend fun write(key: CredentialKey, secret: String) { secrets[key] = secret }
    override suspend fun remove(key: CredentialKey) { secrets.remove(key) }
}

/**
 * One application start as the IDE runs it: the account plug-in started by the plug-in runner, its
 * services read back from the registry; [stop] ends the application's lifetime.
 */
internal class AccountApplication(
    credentials: CredentialStore,
    policy: String? = null,
    deviceId: String = "test-installation",
    /** Plug-ins started after the account plug-in, as the IDE starts them. */
    others: List<ApplicationPlugin> = emptyList(),
) {
    /**
     * Actions registered through the lifetime, run by stop() after the runner has stopped the
     * plug-ins.
     */
    private val terminations = CopyOnWriteArrayList<() -> Unit>()
    /**
     * A SupervisorJob, so one failed child coroutine does not cancel the plug-in's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Handed out as the facade's applicationActive flow, so a test can switch the application's
     * active state.
     */
    val active = MutableStateFlow(true)
    private val context = object : ReadyApplicationContext {
        override val services: ApplicationServices = ApplicationServicesRegistry()
        override val lifetime: Lifetime = object : Lifetime {
            override val scope: CoroutineScope = this@AccountApplication.scope
            override fun onTerminate(action: () -> Unit) { terminations += action }
            // Calling child throws IllegalStateException.
            override fun child(debugName: String): TerminableLifetime = error("not used")
        }
        // Answers only getEnvironment, getCredentials and getApplicationActive; any other facade
        // call throws UnsupportedOperationException.
        override val facade: PlatformFacade = proxy(
            PlatformFacade::class.java,
            "getEnvironment" to environment, "getCredentials" to credentials, "getApplicationActive" to active,
        )
        // No answers are given, so every UI call throws.
        override val ui: ApplicationUi = proxy(ApplicationUi::class.java)
    }
    /**
     * Without a policy text the plug-in gets only the device id supplier; with one it also reads
     * its policy from that text.
     */
    private val plugin = if (policy == null) AccountApplicationPlugin({ deviceId }) else AccountApplicationPlugin({ deviceId }, { policy })
    /**
     * Building the runner starts the plug-ins at once, so a constructed AccountApplication is
     * already running, and its services can be read from the registry.
     */
    private val runner = ApplicationPluginRunner(listOf(plugin) + others, lazy { context }).also { it.ensureStarted() }

    fun <T : Any> service(type: Class<T>): T = context.services.get(type)

    inline fun <reified T : Any> service(): T = service(T::class.java)

    /**
     * Stops the plug-ins first, then runs the termination actions, then cancels the scope.
     */
    fun stop() {
        runner.ensureStopped()
        terminations.forEach { it() }
        scope.cancel()
    }
}

/**
 * The answers map is keyed by JVM method name, so Kotlin properties appear as getX. Calls such as
 * toString, equals and hashCode also reach this handler and throw unless named.
 */
private fun <T> proxy(type: Class<T>, vararg answers: Pair<String, Any>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
        answers.toMap()[method.name] ?: throw UnsupportedOperationException(method.name)
    })

/**
 * Fixed host values for every application. ProxySelector.of(null) makes every connection direct,
 * and resolveExecutable returns the command unchanged.
 */
private val environment = object : PlatformEnvironment {
    override val osName = "Linux"
    override val osVersion = "6.1"
    override val osArch = "amd64"
    override val hostProductName = "Test IDE"
    override val hostBuildNumber = "TI-1.1"
    override val hostVersionName = "1.1"
    override val pluginVersion = "1.0"
    override val logFile: Path = Path.of("idea.log")
    override val dataDirectory: Path = Path.of(".")
    override val homeDirectory: Path = Path.of(".")
    override val proxySelector: ProxySelector = ProxySelector.of(null)
    override val outboundMedium = OutboundMedium("test-ide")
    override fun resolveExecutable(command: String) = command
    override fun processEnvironment() = emptyMap<String, String>()
}

/** Waits up to ten seconds for [condition]. */
internal fun awaitThat(what: String, condition: () -> Boolean) {
    // Polls every 20 ms; once the deadline passes, check throws IllegalStateException naming what
    // was awaited.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The browser: opens [url] and answers where it was sent (no redirect is followed). */
internal fun browse(url: URI): HttpResponse<String> =
    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()
        .send(HttpRequest.newBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())

/** Opens the sign-in page [loginUrl] as [user] and follows the sign-in back to the loopback redirect. */
internal fun signInAs(loginUrl: URI, user: String): URI {
    // Appends login_hint with &, so loginUrl must already carry a query.
    val page = browse(URI.create("$loginUrl&login_hint=$user"))
    // The stub page signs the user in at once and must redirect to the loopback callback.
    check(page.statusCode() == 302) { "sign-in page answered ${page.statusCode()}" }
    val callback = URI.create(page.headers().firstValue("Location").get())
    // The loopback answers with a redirect, and the location of that redirect is returned.
    val back = browse(callback)
    check(back.statusCode() == 302) { "loopback redirect answered ${back.statusCode()}" }
    return URI.create(back.headers().firstValue("Location").get())
}
