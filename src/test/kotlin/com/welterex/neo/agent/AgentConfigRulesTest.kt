/*
 * Checks AgentConfigFile and the agents list directly, without a host. For the file it covers
 * defaults for a missing file, add keeping other entries, comments and unknown fields, the reasons
 * given for invalid files, and restore refusing a valid file. For the list it covers origin
 * classification and the order and flags the list shows.
 */
package com.welterex.neo.agent

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.agent.maintenance.core.AgentCatalog
import com.welterex.neo.agent.maintenance.core.AgentOrigin
import com.welterex.neo.agent.maintenance.core.config.AgentConfigFile
import com.welterex.neo.failure.AgentConfigFailures
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.frontend.agent.domain.model.AgentInstallations
import com.welterex.neo.frontend.agent.domain.model.availability
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendReadiness
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules backends.json and the agents list rest on. */
class AgentConfigRulesTest {
    @TempDir lateinit var home: Path
    /**
     * A single default entry, returned when the file does not exist.
     */
    private val defaults = listOf(AgentConfigEntry("managed", "Managed", "node", listOf("acp")))

    @Test
    fun `a missing file starts from the defaults and add keeps other entries and fields`() {
        val path = home.resolve(".neo/backends.json")
        val file = AgentConfigFile(path, defaults)
        assertEquals(defaults, file.load())
        // The written file has a // comment and an unknown "note" field, and both must survive an
        // add.
        Files.writeString(path, """{ // mine
            "backends": { "managed": { "command": "node", "args": ["acp"], "note": "kept" } } }""")

        // add answers true for a new id and false for one already present, leaving the existing
        // entry in place.
        assertTrue(file.add(AgentConfigEntry("custom", null, "/bin/agent", emptyList(), mapOf("A" to "1"))))
        assertFalse(file.add(AgentConfigEntry("custom", "Other", "/bin/other", emptyList())))

        assertEquals(listOf("managed", "custom"), file.load().map { it.id })
        assertEquals(mapOf("A" to "1"), file.load().last().environment)
        assertTrue(Files.readString(path).contains("\"note\": \"kept\""))
    }

    @Test
    fun `invalid entries are refused with the reason, and only an invalid file is reset`() {
        val path = home.resolve("backends.json")
        val file = AgentConfigFile(path, defaults)
        // Each pair is an invalid text and the ending expected on the failure detail.
        for ((text, reason) in listOf(
            """{"backends":[]}""" to "'backends' must be an object",
            """{"backends":{"a":{"args":[]}}}""" to "Backend 'a' has a blank 'command'",
            """{"backends":{"a":{"command":"x","env":{"K":null}}}}""" to "Backend 'a' has a null env 'K'",
            "   " to "The file is empty",
        )) {
            Files.writeString(path, text)
            val failure = assertThrows<FailureException> { file.load() }.failure as AgentConfigFailures.Invalid
            assertTrue(failure.detail.endsWith(reason), failure.detail)
        }
        // An empty but valid backends object is not reset: restoreInitialDefaults throws and the
        // file keeps its text.
        Files.writeString(path, """{"backends":{}}""")
        assertThrows<FailureException> { file.restoreInitialDefaults() }
        assertEquals("""{"backends":{}}""", Files.readString(path))
    }

    @Test
    fun `the agents list puts the managed agent first, configured backends next, then vendors`() {
        val managed = Agent.managed("m", "Managed", null, "node", listOf("acp"), null)
        val listed = Agent.vendor("c", "Listed", null, "npx", emptyList(), null)
        val guided = Agent.vendor("v", "Guided", null, "npx", emptyList(), null, URI("https://vendor.example/install"))
        val catalog = AgentCatalog(managed, listOf(listed, guided))
        // The managed id gives MANAGED, a listed vendor gives VENDOR, and an unknown id gives
        // CUSTOM.
        assertEquals(listOf(AgentOrigin.MANAGED, AgentOrigin.VENDOR, AgentOrigin.CUSTOM), listOf("m", "v", "x").map(catalog::originOf))

        // Vendor c's check could not be read; vendor v is not installed.
        val installations = AgentInstallations(
            managed = AgentInstallation.Installed("1.0.0"),
            vendors = mapOf("c" to AgentInstallation.Unreadable(Failure.Unknown("?")), "v" to AgentInstallation.NotInstalled),
        )
        val agents = installations.availability(managed, catalog.vendors, listOf(
            BackendDescriptor("c", "Listed here", BackendReadiness.READY),
            BackendDescriptor("x", "Custom", BackendReadiness.READY),
        ))

        // The managed agent comes first, then the configured vendor c and the custom x, and last
        // the unconfigured vendor v.
        assertEquals(listOf("m", "c", "x", "v"), agents.map { it.id })
        // The configured backend's label is shown instead of the vendor's name.
        assertEquals("Listed here", agents[1].label)
        // c counts as installed although its check was unreadable, and x counts as installed too;
        // only the unconfigured v does not.
        assertEquals(listOf(true, true, false, false), agents.map { it.installed })
        assertEquals(listOf(true, true, true, false), agents.map { it.selectable })
        // Only v, which has an install link and is not configured, shows an install guide.
        assertEquals(listOf(false, false, false, true), agents.map { it.installGuide })
    }
}
