/*
 * Checks SettingsRegistry, which lays a map of values forced at launch over a java.util.prefs
 * node. Forced keys win on reads and refuse writes and removals, while other writes go to the node
 * and are still there for a new registry over the same node. Writes the store cannot hold come
 * back as a Refused outcome that carries a reason, not as an exception.
 */
package com.welterex.neo.plugin.settings

import java.util.prefs.Preferences
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SettingsRegistryTest {
    /**
     * The node name includes the process id so that parallel test JVMs do not share settings; the
     * node is removed after each test.
     */
    private val node = Preferences.userRoot().node("/com/welterex/neo/test-settings-${ProcessHandle.current().pid()}")

    @AfterEach
    fun forget() = node.removeNode()

    private fun refused(reason: RefusalReason) = WriteOutcome.Refused(reason)

    @Test
    fun `a value forced at launch outranks the stored one and refuses edits`() {
        node.put("neo.beta", "false")
        node.put("color", "blue")
        val settings = SettingsRegistry(mapOf("neo.beta" to "true", "neo.level" to "3"), node)

        assertEquals(true, settings.readFlag("neo.beta"))
        assertEquals(3L, settings.readLong("neo.level"))
        // Only neo.beta appears: the forced "3" and the stored "blue" are not read as flags.
        assertEquals(mapOf("neo.beta" to true), settings.readFlags())
        assertEquals(refused(RefusalReason.OVERRIDE_IN_FORCE), settings.write("neo.beta", "false"))
        assertEquals(refused(RefusalReason.OVERRIDE_IN_FORCE), settings.remove("neo.beta"))
    }

    @Test
    fun `writes outlive the registry, and what the store cannot hold is refused`() {
        val settings = SettingsRegistry(emptyMap(), node)
        assertEquals(WriteOutcome.Applied, settings.write("color", "red"))
        assertEquals("red", SettingsRegistry(emptyMap(), node).readText("color"))

        // The limits come from Preferences itself, so one character past MAX_KEY_LENGTH or
        // MAX_VALUE_LENGTH is enough to be refused.
        assertEquals(refused(RefusalReason.KEY_TOO_LONG), settings.write("k".repeat(Preferences.MAX_KEY_LENGTH + 1), "v"))
        assertEquals(refused(RefusalReason.VALUE_TOO_LONG), settings.write("k", "v".repeat(Preferences.MAX_VALUE_LENGTH + 1)))
        // With a null node there is no store at all, so even a key that is not among the forced
        // values is refused with STORAGE.
        assertEquals(refused(RefusalReason.STORAGE), SettingsRegistry(mapOf("a" to "b"), null).write("color", "red"))

        assertEquals(WriteOutcome.Applied, settings.remove("color"))
        assertNull(SettingsRegistry(emptyMap(), node).readText("color"))
    }
}
