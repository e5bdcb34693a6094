/*
 * Sets up the shared fixture for the managed-agent tests: a throwaway TLS key store, a started
 * AgentDistribution whose settings are copied into JVM system properties, and a host that wires
 * the agent services over a fake PlatformFacade. The tests call startDistribution first, then
 * build an AgentTestHost on a fresh home. Teardown runs in reverse: close the host, then
 * stopDistribution, which clears those properties and removes this process's preferences node. The
 * host's environment points HOME and XDG_DATA_HOME into the test home, so installs and config
 * files land there. awaitUntil polls for outcomes that arrive on other threads.
 */
package com.welterex.neo.agent

import com.welterex.neo.agent.maintenance.core.AddAgentUseCase
import com.welterex.neo.agent.maintenance.core.RefreshAgentsUseCase
import com.welterex.neo.agent.maintenance.core.config.SharedAgentConfigRepository
import com.welterex.neo.agent.maintenance.core.operation.AgentOperationUseCases
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.frontend.agent.application.service.AgentCatalogFactory
import com.welterex.neo.frontend.agent.application.service.managedAgentDefinition
import com.welterex.neo.frontend.agent.domain.model.OfferedAgents
import com.welterex.neo.frontend.agent.domain.model.select
import com.welterex.neo.frontend.agent.infrastructure.BackendDefinitionFactory
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.env.OutboundMedium
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.platform.facade.progress.BackgroundTask
import com.welterex.neo.platform.facade.progress.BackgroundTasks
import com.welterex.neo.plugin.backend.registry.DefaultBackendRegistry
import com.welterex.neo.stubs.servers.AgentDistribution
import java.lang.reflect.Proxy
import java.net.ProxySelector
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * One password serves the server key store, its private key and the trust store, and it is handed
 * to AgentDistribution together with the key store path.
 */
private const val PASSWORD = "changeit"
/**
 * The process id makes the Preferences node distinct for each test JVM, so parallel runs do not
 * share settings; stopDistribution removes this node.
 */
private val settingsRoot = "/com/welterex/neo/agent-test-${ProcessHandle.current().pid()}"

/**
 * The key store of the stand-in distribution, made once with keytool as the README does, and this
 * JVM's default TLS context trusting its certificate (as -Djavax.net.ssl.trustStore does for a run).
 */
private val keyStore: Path by lazy {
    // Being lazy, keytool runs only on the first startDistribution in this JVM, and every later
    // distribution reuses the same files.
    val dir = Files.createTempDirectory("agent-tls")
    // Uses keytool from the JDK running the tests rather than looking it up on PATH.
    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
    // Fails with an IllegalStateException naming the keytool subcommand when keytool exits with
    // anything but 0.
    fun run(vararg args: String) =
        check(ProcessBuilder(keytool, *args).redirectErrorStream(true).start().waitFor() == 0) { "keytool ${args[0]} failed" }
    run("-genkeypair", "-alias", "neo-stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
        "-keystore", "$dir/server.p12", "-storepass", PASSWORD, "-keypass", PASSWORD)
    // Exports the certificate as PEM so it can be imported into the trust store as a trusted
    // entry.
    run("-exportcert", "-rfc", "-alias", "neo-stub", "-keystore", "$dir/server.p12", "-storepass", PASSWORD, "-file", "$dir/server.pem")
    run("-importcert", "-noprompt", "-alias", "neo-stub", "-file", "$dir/server.pem", "-storetype", "PKCS12",
        "-keystore", "$dir/trust.p12", "-storepass", PASSWORD)
    // The trust store loaded here holds just the one certificate imported above.
    val trust = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(dir.resolve("trust.p12")).use { load(it, PASSWORD.toCharArray()) } }
    val managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
    // Replaces the JVM-wide default SSLContext, so any client built on the default context trusts
    // only this certificate; no key managers are needed because the client side never presents
    // one.
    SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, managers.trustManagers, null) })
    // The lazy value is the server key store path for AgentDistribution; reading it also installs
    // the default TLS context as a side effect.
    dir.resolve("server.p12")
}

/** The stand-in ACP agent's start script, which the installed launcher runs. */
internal val stubAgent: Path = Path.of("..", "stubs", "agent", "neo-agent").toAbsolutePath().normalize()

/** A fresh stand-in distribution of the managed agent (version 1.0.0), its settings forced as -Dneo.* does. */
internal fun startDistribution(): AgentDistribution {
    // Fails the test at once if no managed agent definition is available, before any server is
    // started.
    val definition = checkNotNull(managedAgentDefinition())
    // The distribution is given the definition's CLI and adapter package names and installation
    // directory, plus the path of the stub agent's start script.
    val distribution = AgentDistribution(
        keyStore, PASSWORD, definition.packages.cli, definition.packages.adapter, definition.installationDirectory, stubAgent.toString(),
    ).start()
    System.setProperty("neo.settings.root", settingsRoot)
    // Each distribution setting becomes a system property; stopDistribution clears exactly these
    // keys again.
    distribution.settings().forEach { (key, value) -> System.setProperty(key, value) }
    return distribution
}

/**
 * Reverses startDistribution: clears the distribution's properties, removes the settings node,
 * then stops the servers.
 */
internal fun stopDistribution(distribution: AgentDistribution) {
    distribution.settings().keys.forEach(System::clearProperty)
    Preferences.userRoot().node(settingsRoot).removeNode()
    distribution.stop()
}

/**
 * A user home in [home] and the agent services joined as NeoApplicationPlugin and the workspace
 * composition join them: config repository, operation manager, catalog, backend registry over the
 * backend definitions, and the agent use cases.
 */
internal class AgentTestHost(val home: Path, extraEnvironment: Map<String, String> = emptyMap()) : AutoCloseable {
    /** Every progress line the installer reported to the IDE's background task. */
    val reports = CopyOnWriteArrayList<String>()
    /**
     * In Map plus the later entry wins, so these keys override the real environment and
     * extraEnvironment overrides both.
     */
    val environmentVariables = System.getenv() + mapOf(
        "HOME" to home.toString(),
        "XDG_DATA_HOME" to home.resolve("data").toString(),
        // The stand-in agent's jar of this build, and where it keeps its sessions.
        "NEO_STUB_AGENT_JAR" to System.getProperty("neo.stub.agent.jar", ""),
        "NEO_STUB_AGENT_HOME" to home.resolve("stub-agent").toString(),
    ) + extraEnvironment
    private val environment = object : PlatformEnvironment {
        override val osName: String = System.getProperty("os.name")
        override val osVersion: String = System.getProperty("os.version")
        override val osArch: String = System.getProperty("os.arch")
        override val hostProductName = "Test IDE"
        override val hostBuildNumber = "TI-1.1"
        override val hostVersionName = "1.1"
        override val pluginVersion = "1.0"
        override val logFile: Path = home.resolve("idea.log")
        override val dataDirectory: Path = home
        override val homeDirectory: Path = home
        // ProxySelector.of(null) yields a selector that always answers with a direct connection,
        // so no system proxy is used.
        override val proxySelector: ProxySelector = ProxySelector.of(null)
        override val outboundMedium = OutboundMedium("test-ide")

        /** A bare name is looked up on this home's PATH, as the IDE does. */
        override fun resolveExecutable(command: String): String =
            environmentVariables["PATH"].orEmpty().split(':').map { Path.of(it, command) }
                .firstOrNull { Files.isExecutable(it) }?.toString() ?: command

        // Child processes get the same map, so the installer and the agent see the test HOME and
        // the stub agent variables.
        override fun processEnvironment(): Map<String, String> = environmentVariables
    }
    /**
     * Runs the body directly in the caller's coroutine with a task that is never cancelled,
     * keeping each report's text and dropping its fraction.
     */
    private val tasks = object : BackgroundTasks {
        override suspend fun <T> run(title: String, body: suspend BackgroundTask.() -> T): T = object : BackgroundTask {
            override val isCancelled = false
            override fun report(text: String, fraction: Double?) { reports += text }
        }.body()
    }
    /**
     * Every facade call goes through this handler, including toString, equals and hashCode; any
     * method other than the three listed throws UnsupportedOperationException, so a test that
     * reaches an unexpected platform call fails loudly.
     */
    val facade: PlatformFacade = PlatformFacade::class.java.cast(
        Proxy.newProxyInstance(PlatformFacade::class.java.classLoader, arrayOf(PlatformFacade::class.java)) { _, method, _ ->
            when (method.name) {
                "getEnvironment" -> environment
                "getBackgroundTasks" -> tasks
                "saveAllDocuments" -> Unit
                else -> throw UnsupportedOperationException(method.name)
            }
        },
    )
    /**
     * SupervisorJob keeps one failed operation from cancelling the others; close cancels
     * everything started here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The config lives at .neo/backends.json under the test home; its save callback is the
     * facade's saveAllDocuments, which the proxy answers with Unit.
     */
    val config = SharedAgentConfigRepository(home.resolve(".neo/backends.json"), AgentCatalogFactory.defaultBackends, facade::saveAllDocuments)
    val operations = ManagedAgentOperationManager(scope)
    val catalog = AgentCatalogFactory.create(facade)
    val definitions = BackendDefinitionFactory(facade)
    /**
     * The registry's backend list is whatever config.load() returns at the moment this lambda
     * runs, filtered by OfferedAgents.All.select and turned into definitions.
     */
    val registry = DefaultBackendRegistry { OfferedAgents.All.select(config.load()).map(definitions::create) }
    val addAgent = AddAgentUseCase(config, registry)
    val useCases = AgentOperationUseCases(operations, catalog.managed, addAgent)
    val refresh = RefreshAgentsUseCase(catalog, config, registry)
    /**
     * Construction fails when the managed catalog entry has no lifecycle, because the tests drive
     * inspect and update through it.
     */
    val lifecycle = checkNotNull(catalog.managed.lifecycle)

    /** The managed agent's install root, as the installer computes it. */
    val installRoot: Path = home.resolve("data").resolve(checkNotNull(managedAgentDefinition()).installationDirectory)

    /**
     * Only cancels the coroutine scope; the home directory itself belongs to the test's TempDir.
     */
    override fun close() = scope.cancel()
}

/** Waits up to [seconds] for [condition]. */
internal fun awaitUntil(what: String, seconds: Int = 15, condition: () -> Boolean) {
    // The deadline is kept in milliseconds as a Long, so the default 15 gives 15000 ms; the
    // condition is checked before the deadline, so a condition that is already true returns at
    // once, even with 0 seconds.
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
