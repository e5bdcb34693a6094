/*
 * Exercises the agent configuration through AgentTestHost in a temporary home directory: adding a
 * vendor agent, recovering from a broken backends file, and finding a vendor CLI on PATH. Each
 * test opens the host with use, so it is closed even when an assertion fails.
 */
package com.welterex.neo.agent

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.failure.AgentConfigFailures
import com.welterex.neo.frontend.agent.application.service.AgentCatalogFactory
import com.welterex.neo.plugin.backend.facade.maintenance.popularVendorAgents
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.descriptors
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** ~/.neo/backends.json and the vendor CLI agents, through the services as the plug-in joins them. */
class AgentConfigJobsTest {
    /**
     * JUnit gives each test its own empty directory.
     */
    @TempDir lateinit var home: Path

    @Test
    fun `an added agent is written to backends json and the registry reloads with it`() = runBlocking {
        AgentTestHost(home).use { host ->
            val vendor = host.catalog.vendors.first()
            // Before any change, the registry holds only the managed agent.
            assertEquals(listOf(host.catalog.managed.id), host.registry.catalog.value.descriptors.map { it.id })

            host.addAgent(vendor)

            assertEquals(listOf(host.catalog.managed.id, vendor.id), host.registry.catalog.value.descriptors.map { it.id })
            // The vendor's command was written to the file.
            assertEquals(vendor.command, host.config.load().single { it.id == vendor.id }.command)
        }
    }

    @Test
    fun `a broken file is reported and restoring the defaults keeps it as a backup`() = runBlocking {
        AgentTestHost(home).use { host ->
            val file = host.config.ensureConfigFile()
            // A blank command makes the file invalid.
            Files.writeString(file, """{ "backends": { "mine": { "command": "" } } }""")

            // Reloading does not throw: the catalogue turns Unavailable and carries an Invalid
            // failure.
            host.registry.reloadDefinitions()
            val broken = host.registry.catalog.value as BackendCatalog.Unavailable
            assertInstanceOf(AgentConfigFailures.Invalid::class.java, broken.failure)

            val revision = host.config.revision.value
            // Restoring moves the broken text into a single .json.backup file next to it, writes
            // the defaults and raises the revision by exactly one.
            host.config.restoreInitialDefaults()

            val backup = Files.list(file.parent).use { files -> files.filter { it.toString().endsWith(".json.backup") }.toList() }.single()
            assertEquals("""{ "backends": { "mine": { "command": "" } } }""", Files.readString(backup))
            assertEquals(AgentCatalogFactory.defaultBackends, host.config.load())
            assertEquals(revision + 1, host.config.revision.value)
        }
    }

    @Test
    fun `a vendor CLI found on PATH is reported with its version`() = runBlocking {
        val vendor = popularVendorAgents.first()
        val bin = Files.createDirectories(home.resolve("bin"))
        // The script prints two lines; only the first is expected as the version.
        val cli = Files.writeString(bin.resolve(vendor.executables.first()), "#!/bin/sh\necho '2.3.4 (stand-in CLI)'\necho more\n")
        cli.toFile().setExecutable(true)
        // PATH holds only this directory, so the other vendors' executables are not found and they
        // report NotInstalled.
        AgentTestHost(home, mapOf("PATH" to bin.toString())).use { host ->
            val others = popularVendorAgents.drop(1).map { it.backendId }

            val check = host.refresh()

            assertEquals(AgentInstallation.Installed("2.3.4 (stand-in CLI)"), check.vendors[vendor.backendId])
            others.forEach { assertEquals(AgentInstallation.NotInstalled, check.vendors[it]) }
        }
    }
}
