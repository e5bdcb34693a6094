/*
 * Checks that what the plugin descriptors and services files register exists and matches the code.
 * The first test parses both XML descriptors from the test classpath, loads each com.welterex
 * class they name and compares tool window and notification group ids with the ProductBuildConfig
 * constants. The second test reads the services files for the two plug-in interfaces.
 */
package com.welterex.neo.platform

import com.welterex.neo.build.ProductBuildConfig
import com.welterex.neo.platform.facade.application.ApplicationPlugin
import com.welterex.neo.platform.facade.workspace.WorkspacePlugin
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

/** What plugin.xml and the services files register is there and is what the code names. */
class RegistrationTest {
    private val loader = javaClass.classLoader

    /**
     * Returns every element of the resource in document order, the root included; a missing
     * resource fails at the !! before any parsing.
     */
    private fun elements(resource: String): List<Element> {
        val document = loader.getResourceAsStream(resource)!!.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val all = document.getElementsByTagName("*")
        return (0 until all.length).map { all.item(it) as Element }
    }

    @Test
    fun `every class plugin xml names loads, and its ids are the code's`() {
        val registrations = elements("META-INF/plugin.xml") + elements("META-INF/neo-git.xml")
        // Attributes an element lacks are dropped by ifEmpty, and only com.welterex names are
        // kept, so platform classes named in the XML are not loaded.
        val classes = registrations.flatMap { element ->
            listOf("class", "implementation", "instance", "factoryClass", "provider", "implementationClass", "interface")
                .mapNotNull { element.getAttribute(it).ifEmpty { null } }
                .filter { it.startsWith("com.welterex.") }
        }
        // With initialize set to false the class is loaded without running static initializers, so
        // only a name that does not resolve fails.
        classes.forEach { Class.forName(it, false, loader) }

        // Duplicate ids collapse in the set, so the comparisons below check which ids appear, not
        // how often.
        fun ids(tag: String) = registrations.filter { it.tagName == tag }.map { it.getAttribute("id") }.toSet()
        assertEquals(setOf(ProductBuildConfig.chatToolWindowId, ProductBuildConfig.historyToolWindowId), ids("toolWindow"))
        assertEquals(
            setOf(
                ProductBuildConfig.notificationGroupId, ProductBuildConfig.agentFinishedGroupId, ProductBuildConfig.agentInputNeededGroupId,
                ProductBuildConfig.agentErrorsGroupId, ProductBuildConfig.agentUpdateGroupId,
            ),
            ids("notificationGroup"),
        )
    }

    @Test
    fun `the services files name implementations of their plug-in types`() {
        for (type in listOf(ApplicationPlugin::class.java, WorkspacePlugin::class.java)) {
            // Reads every services file of that name on the classpath; text after # and blank
            // lines are skipped, as in the ServiceLoader format.
            val named = loader.getResources("META-INF/services/${type.name}").toList()
                .flatMap { url -> url.readText().lines().map { it.substringBefore('#').trim() }.filter(String::isNotEmpty) }
            // Each interface needs at least one named implementation.
            assertTrue(named.isNotEmpty())
            named.forEach { assertTrue(type.isAssignableFrom(Class.forName(it, false, loader)), it) }
        }
    }
}
