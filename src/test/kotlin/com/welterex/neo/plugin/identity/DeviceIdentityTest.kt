/*
 * Checks how DeviceIdentity makes, stores and reloads an installation identifier and per-name
 * pseudonyms, using a file store in a fresh temporary directory and a clock fixed at one instant.
 * Each test builds new DeviceIdentity objects over the same directory, so equal values across
 * instances show that they were read back from storage and not made again. The last test calls
 * InstallationIdentifier directly: creating an identifier, checking that it is well formed, and
 * mapping OS names to codes.
 */
package com.welterex.neo.plugin.identity

import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeviceIdentityTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The clock always returns the same instant, so every identifier made in these tests carries
     * the same date prefix.
     */
    private val june16 = object : Clock {
        override fun now() = Instant.parse("2026-06-16T23:30:00Z")
    }

    /**
     * Defaults to a file store over the test directory; passing another store, such as a lambda
     * that answers null, lets a test run without durable storage.
     */
    private fun identity(store: IdentityStore = FileIdentityStore(dir)) = DeviceIdentity(store, june16, InstallationOsCode.LINUX)

    @Test
    fun `the installation id and the pseudonyms are stored once and kept`() {
        val first = identity()
        val id = first.installationId
        assertEquals(Durability.DURABLE, id.durability)
        // The prefix is the clock's day, month and two-digit year followed by the digit for LINUX;
        // the MACOS identifier below ends the same six digits with 2 instead.
        assertTrue(id.value.startsWith("1606263"), id.value)
        // A second instance over the same directory must read the stored id back instead of making
        // a new one.
        assertEquals(id, identity().installationId)

        val pseudonym = first.pseudonym("my-project")
        assertEquals(64, pseudonym.value.length)
        // A fresh instance gives the same pseudonym for the same name, so pseudonyms are stored
        // too, and a different name gives a different one.
        assertEquals(pseudonym, identity().pseudonym("my-project"))
        assertNotEquals(pseudonym, first.pseudonym("other-project"))
    }

    @Test
    fun `a malformed stored id is replaced, and without storage values last for this process`() {
        // The text is about as long as an id but fails the part-by-part check, so the identity
        // must replace it and write the new value over the file.
        dir.resolve("installation.id").writeText("garbage-but-long-enough-to-look-like-an-id-x")
        val id = identity().installationId
        assertTrue(InstallationIdentifier.isWellFormed(id.value))
        assertEquals(id.value, dir.resolve("installation.id").readText())

        // A store that answers null to every call stands for storage that cannot keep values; the
        // id and the pseudonyms then fall back to values that last only for this process.
        val passing = identity { _, _, _ -> null }
        assertEquals(Durability.PROCESS_LIFETIME, passing.installationId.durability)
        assertEquals(Durability.PROCESS_LIFETIME, passing.pseudonym("x").durability)
    }

    @Test
    fun `an identifier is checked part by part`() {
        val uuid = UUID.randomUUID()
        val good = InstallationIdentifier.create(june16, InstallationOsCode.MACOS, uuid)
        // The expected form is six date digits, one OS digit, then the UUID in its lower-case
        // string form, with no separator.
        assertEquals("1606262$uuid", good)
        assertTrue(InstallationIdentifier.isWellFormed(good))
        // Each variant breaks exactly one part: an impossible day, an unknown OS digit, upper-case
        // UUID letters, or one extra trailing character.
        listOf(
            "3106262$uuid", // there is no 31 June
            "1606269$uuid", // no such system code
            "1606262${uuid.toString().uppercase()}",
            good + "0",
        ).forEach { assertFalse(InstallationIdentifier.isWellFormed(it), it) }

        // Traced: " Mac OS X" with its leading space still maps to MACOS, "Windows 11" with its
        // version maps to WINDOWS, and an unlisted name such as FreeBSD falls to OTHER.
        assertEquals(
            listOf(InstallationOsCode.MACOS, InstallationOsCode.WINDOWS, InstallationOsCode.LINUX, InstallationOsCode.OTHER),
            listOf(" Mac OS X", "Windows 11", "Linux", "FreeBSD").map(InstallationOsCode::named),
        )
    }
}
