/*
 * Stand-in for the managed agent's distribution: an HTTPS server (self-signed certificate, see the
 * README's keytool commands) serving the install script at <bootstrap URL>/install.sh, and an HTTP
 * npm-style registry holding the agent's CLI and adapter packages, read by that script and by the
 * plug-in's update check. Each adapter release declares the CLI range "~<newest CLI>" it accepts.
 * A release is published with the registry's dist-tag call, as `npm dist-tag add` makes it:
 * PUT <registry>/-/package/<name>/dist-tags/<tag> with the JSON string of the version as its body.
 */
package com.welterex.neo.stubs.servers

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AgentDistribution(
    keyStore: Path,
    password: String,
    /** The CLI and adapter package names and the install folder of the plug-in's managed agent definition. */
    private val cli: String,
    private val adapter: String,
    private val installDirectory: String,
    /** What the installed launcher starts: the stand-in ACP agent (stubs/agent/neo-agent). */
    private val agentCommand: String,
    version: String = "1.0.0",
) {
    private val loopback = InetAddress.getLoopbackAddress()
    private val https = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls(keyStore, password.toCharArray()))
    }
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)

    /** package -> tag -> version, and package -> version -> its dependencies. */
    private val tags = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val releases = ConcurrentHashMap<String, MutableMap<String, Map<String, String>>>()

    val bootstrapUrl: URI = URI("https", null, loopback.hostAddress, https.address.port, "/agent/main", null, null)
    val registryUrl: URI = URI("http", null, loopback.hostAddress, http.address.port, "/npm", null, null)

    init {
        publish(cli, "latest", version)
        publish(adapter, "latest", version)
    }

    /** Tags [version] of [name] (creating the release if new); an adapter release accepts `~<newest CLI>`. */
    @Synchronized
    fun publish(name: String, tag: String, version: String) {
        val newestCli = tags[cli]?.get("latest")
        releases.getOrPut(name) { ConcurrentHashMap() }.getOrPut(version) {
            if (name == adapter && newestCli != null) mapOf(cli to "~$newestCli") else emptyMap()
        }
        tags.getOrPut(name) { ConcurrentHashMap() }[tag] = version
    }

    fun start(): AgentDistribution {
        https.createContext("/agent/") { exchange ->
            if (exchange.requestURI.path.removePrefix(bootstrapUrl.path) != "/install.sh") {
                exchange.respond(404, """{"error":"not_found"}""")
            } else {
                exchange.respond(200, installScript(), "text/x-shellscript")
            }
        }
        http.createContext("/npm/", ::registry)
        for (server in listOf(https, http)) {
            server.executor = Executors.newCachedThreadPool()
            server.start()
        }
        return this
    }

    fun stop() {
        https.stop(0)
        http.stop(0)
    }

    /** The -D settings that point the plug-in at this distribution. */
    fun settings(): Map<String, String> = mapOf(
        "neo.agent.bootstrapUrl" to bootstrapUrl.toString(),
        "neo.agent.npmRegistry" to registryUrl.toString(),
    )

    private fun installScript(): String =
        javaClass.getResource("/agent-install.sh")!!.readText()
            .replace("@REGISTRY@", registryUrl.toString())
            .replace("@CLI@", cli)
            .replace("@ADAPTER@", adapter)
            .replace("@INSTALL_DIR@", installDirectory)
            .replace("@AGENT_COMMAND@", agentCommand)

    /** GET /npm/<name> (metadata), GET /npm/-/package/<name>/dist-tags, PUT .../dist-tags/<tag>. */
    private fun registry(exchange: HttpExchange) {
        val path = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/npm/"), Charsets.UTF_8)
        val name = path.removePrefix("-/package/").substringBefore("/dist-tags")
        val packageTags = tags[name] ?: return exchange.respond(404, """{"error":"not_found"}""")
        when {
            exchange.requestMethod == "PUT" && path.startsWith("-/package/") && path.contains("/dist-tags/") -> {
                val version = runCatching { JsonParser.parseString(exchange.requestBody.readAllBytes().decodeToString()).asString }
                    .getOrNull() ?: return exchange.respond(400, """{"error":"body must be a JSON string"}""")
                publish(name, path.substringAfter("/dist-tags/"), version)
                exchange.respond(200, """{"ok":true}""")
            }
            exchange.requestMethod != "GET" -> exchange.respond(405, """{"error":"method_not_allowed"}""")
            path.startsWith("-/package/") -> exchange.respond(200, gson.toJson(packageTags))
            else -> exchange.respond(200, gson.toJson(mapOf(
                "name" to name,
                "dist-tags" to packageTags,
                "versions" to releases[name].orEmpty().mapValues { (version, dependencies) ->
                    mapOf("name" to name, "version" to version, "dependencies" to dependencies)
                },
            )))
        }
    }

    companion object {
        private val gson = Gson()

        private fun tls(keyStore: Path, password: CharArray): SSLContext {
            val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keyStore).use { load(it, password) } }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        }

        /**
         * Built from `--agent-keystore FILE --agent-password P --agent-packages CLI,ADAPTER
         * --agent-install-dir DIR [--agent-command PATH]`; null without a key store.
         */
        fun fromOptions(options: Map<String, String>): AgentDistribution? {
            val keyStore = options["--agent-keystore"] ?: return null
            val (cli, adapter) = requireNotNull(options["--agent-packages"]) { "--agent-packages CLI,ADAPTER is missing" }.split(',')
            return AgentDistribution(
                keyStore = Path.of(keyStore),
                password = options["--agent-password"] ?: "changeit",
                cli = cli,
                adapter = adapter,
                installDirectory = requireNotNull(options["--agent-install-dir"]) { "--agent-install-dir is missing" },
                agentCommand = options["--agent-command"] ?: Path.of("stubs/agent/neo-agent").toAbsolutePath().toString(),
            )
        }
    }
}
