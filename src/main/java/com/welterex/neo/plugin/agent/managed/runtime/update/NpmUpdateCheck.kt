/*
 * Decides whether a newer CLI release is available from an npm-style registry. check puts one
 * timeout on the whole lookup and runs it on the IO dispatcher. checkUnbounded reads the update
 * channel, fetches the adapter's abbreviated metadata and picks its newest channel-tagged release.
 * It then takes that release's declared CLI range and fetches the CLI's dist-tags, keeping the
 * newest tag the range allows. Registry and parsing problems are thrown through unavailable and
 * become an Unknown result at one catch.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures
import com.welterex.neo.http.HttpAnswer
import com.welterex.neo.http.ProxiedHttpClient
import com.welterex.neo.plugin.agent.managed.definition.AgentChannel
import com.welterex.neo.plugin.agent.managed.definition.AgentPackages
import com.welterex.neo.plugin.agent.managed.runtime.gson
import com.google.gson.JsonObject
import java.net.ProxySelector
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Looks up whether a newer CLI is on offer: the adapter release on the update channel declares the
 * CLI range it accepts, and the CLI's dist-tags list the releases to choose from.
 */
internal class NpmUpdateCheck(
    private val packages: AgentPackages,
    private val agentDirectory: Path,
    private val registry: URI,
    proxySelector: ProxySelector,
    private val timeout: Duration = TIMEOUT,
) {
    /**
     * The same timeout is passed twice to the client and is applied again by check to the whole
     * two-request lookup, so the outer bound can expire even when each request finishes within its
     * own.
     */
    private val client = ProxiedHttpClient(proxySelector, emptyMap(), timeout, timeout)

    /**
     * withTimeoutOrNull yields null once the timeout elapses, and the elvis turns that null into
     * an Unknown result.
     */
    suspend fun check(cliVersion: String): AgentUpdateAvailability =
        withTimeoutOrNull(timeout) {
            withContext(Dispatchers.IO) { checkUnbounded(cliVersion) }
        } ?: AgentUpdateAvailability.Unknown(
            ManagedAgentFailures.UpdateCheckUnavailable(
                "Package registry timed out",
            ),
        )

    /**
     * The steps depend on each other: the adapter release picks the CLI range, and the range
     * filters the CLI tags. Only FailureException is caught here.
     */
    private suspend fun checkUnbounded(cliVersion: String): AgentUpdateAvailability = try {
        val channel = updateChannel()

        val adapter = fetch(
            "/${encoded(packages.adapter)}",
            ABBREVIATED_METADATA,
            AdapterMetadata::class.java,
        )
        val adapterVersion = adapter.distTags.channelTag(channel)
        val cliRange = adapter.cliRange(adapterVersion)

        val cliTags = fetch(
            "/-/package/${encoded(packages.cli)}/dist-tags",
            "application/json",
            JsonObject::class.java,
        )
        // On dogfood, a dogfood tag of 2.1.0 and a latest tag of 2.0.3 are both read, tags outside
        // cliRange are dropped, and 2.1.0 wins if it passes. If no tag passes, newest is null and
        // the result is Current.
        val newest = channel.tags
            .mapNotNull { cliTags.tag(it) }
            .filter { (_, version) -> cliRange.allows(version, channel == AgentChannel.DOGFOOD) }
            .maxByOrNull { (_, version) -> version }

        // The installed version is parsed only after both requests, and an unreadable one yields
        // Unknown.
        val installed = AgentVersion.parse(cliVersion)
            ?: throw unavailable("Installed version unreadable")
        // The comparison is strictly greater, so an equal version gives Current. Available reports
        // the tag's raw string.
        if (newest != null && newest.second > installed) {
            AgentUpdateAvailability.Available(cliVersion, newest.first)
        } else {
            AgentUpdateAvailability.Current
        }
    } catch (failure: FailureException) {
        AgentUpdateAvailability.Unknown(failure.failure)
    }

    // Reads the stored update channel; a missing or unreadable settings file means stable.
    private fun updateChannel(): AgentChannel {
        val file = agentDirectory.resolve(SETTINGS_FILE)
        if (!Files.isRegularFile(file)) {
            return AgentChannel.STABLE
        }
        // Any read or parse exception becomes null, and a stored value that matches no channel's
        // argument also falls back to STABLE.
        val settings = runCatching { gson.fromJson(Files.readString(file), AgentSettings::class.java) }.getOrNull()
        val stored = settings?.updateChannel
        return AgentChannel.entries.firstOrNull { it.argument == stored } ?: AgentChannel.STABLE
    }

    private suspend fun <T : Any> fetch(path: String, accept: String, type: Class<T>): T {
        // Prepending the registry's own path keeps its prefix: a registry path of "/npm/" with
        // "/pkg" resolves to "/npm/pkg".
        val uri = registry.resolve(registry.path.trimEnd('/') + path)
        val answer = client.exchange(client.request(uri).header(ACCEPT_HEADER, accept).GET().build())
            // Any answer other than Received counts as unreachable.
            as? HttpAnswer.Received ?: throw unavailable("Package registry unreachable")
        if (answer.statusCode != 200) {
            throw unavailable("Package registry answered ${answer.statusCode}")
        }
        val body = answer.body
        // The cap is 8 MiB, counted in characters of the body string.
        if (body.length > MAX_METADATA_LENGTH) {
            throw unavailable("Package registry metadata is too large")
        }
        // Gson exceptions and a null decode both end in the same failure.
        return runCatching { gson.fromJson(body, type) }.getOrNull()
            ?: throw unavailable("Package registry returned unreadable metadata")
    }

    /**
     * The receiver is nullable because the metadata may lack dist-tags. A missing map, or a map
     * with none of the channel's tags, fails the check.
     */
    private fun JsonObject?.channelTag(channel: AgentChannel): String {
        // Takes the newest version among the channel's tags.
        val preferred = this?.let { known ->
            channel.tags.mapNotNull { known.tag(it) }.maxByOrNull { it.second }?.first
        }
        return preferred ?: throw unavailable("Package registry lists no ${channel.argument} release")
    }

    /**
     * A missing versions map, release entry or dependency entry all produce the same failure.
     */
    private fun AdapterMetadata.cliRange(version: String): TildeRange {
        val range = versions?.get(version)?.dependencies?.get(packages.cli)
            ?: throw unavailable("Adapter $version declares no CLI range")
        return TildeRange.parse(range)
            ?: throw unavailable("Adapter $version declares an unsupported CLI range")
    }

    /**
     * An absent tag returns null so that callers skip it. A tag that is present but is not a
     * string or a parseable version fails the whole check.
     */
    private fun JsonObject.tag(name: String): Pair<String, AgentVersion>? {
        val element = get(name) ?: return null
        val value = element.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw unavailable("Package registry tag '$name' is not a version")
        return value to (AgentVersion.parse(value)
            ?: throw unavailable("Package registry tag '$name' is not a version"))
    }

    private val AgentChannel.tags: List<String>
        get() = if (this == AgentChannel.DOGFOOD) {
            // Dogfood follows both tags; the newer release wins.
            listOf(DOGFOOD_TAG, LATEST_TAG)
        } else {
            listOf(LATEST_TAG)
        }

    private companion object {
        const val SETTINGS_FILE = "settings.json"
        const val LATEST_TAG = "latest"
        const val DOGFOOD_TAG = "dogfood"
        const val ACCEPT_HEADER = "Accept"
        const val ABBREVIATED_METADATA = "application/vnd.npm.install-v1+json"

        val TIMEOUT = 10.seconds

        // Escapes the slash of a scoped package name for use in a registry path.
        fun encoded(name: String): String = name.replace("/", "%2f")
    }
}

