/*
 * Hands out an installation identifier and name pseudonyms, each tagged with how long it lasts.
 * The identifier and a random 32-byte salt are each resolved once, lazily, through an
 * IdentityStore. A stored value that passes its check is reused as DURABLE; otherwise the new
 * candidate is written. If the store returns null, the candidate lasts for this process only.
 */
package com.welterex.neo.plugin.identity

import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Clock

class DeviceIdentity internal constructor(
    private val store: IdentityStore,
    private val clock: Clock = Clock.System,
    private val os: InstallationOsCode = InstallationOsCode.current(),
) {

    val installationId: IdentityValue by lazy {
        // The candidate is built before the lookup, so a new UUID is drawn even when a stored
        // identifier wins.
        resolve(
            key = INSTALLATION_ID_KEY,
            created = InstallationIdentifier.create(clock, os),
            accepts = InstallationIdentifier::isWellFormed,
        )
    }

    fun pseudonym(name: String): IdentityValue {
        val (saltHex, durability) = salt
        // A new Mac is made on each call because Mac instances are not thread-safe.
        val mac = Mac.getInstance(MAC_ALGORITHM)
        mac.init(SecretKeySpec(hex.parseHex(saltHex), MAC_ALGORITHM))
        // The 32-byte digest becomes 64 lowercase hex chars, and the same name gives the same
        // output for as long as the salt is the same.
        val hash = hex.formatHex(mac.doFinal(name.toByteArray(Charsets.UTF_8)))
        return IdentityValue(hash, durability)
    }

    private val salt: IdentityValue by lazy {
        resolve(
            key = SALT_KEY,
            created = randomHex(SALT_BYTES),
            accepts = { it.isHexOf(SALT_BYTES) },
        )
    }

    // Falls back to the freshly created value when the storage cannot keep it.
    private fun resolve(key: String, created: String, accepts: (String) -> Boolean): IdentityValue {
        val stored = store.getOrStore(key, created, accepts)
        return if (stored != null) {
            IdentityValue(stored, Durability.DURABLE)
        } else {
            IdentityValue(created, Durability.PROCESS_LIFETIME)
        }
    }

    companion object {
        private const val INSTALLATION_ID_KEY = "installation.id"
        private const val SALT_KEY = "pseudonym.salt"

        private const val SALT_BYTES = 32
        private const val MAC_ALGORITHM = "HmacSHA256"

        private const val HEX_CHARS_PER_BYTE = 2

        private val hex: HexFormat = HexFormat.of()
        private val random = SecureRandom()

        /**
         * 32 bytes give 64 lowercase hex chars, which is exactly what isHexOf accepts.
         */
        private fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).let(hex::formatHex)

        private fun String.isHexOf(bytes: Int): Boolean =
            length == bytes * HEX_CHARS_PER_BYTE && all { it in '0'..'9' || it in 'a'..'f' }

        private val instance: DeviceIdentity by lazy { DeviceIdentity(FileIdentityStore.open()) }

        fun open(): DeviceIdentity = instance
    }
}
