/*
 * Checks 24-character offline tokens against a machine hash computed once from the installation
 * id. verify normalizes the text and checks its length and alphabet. It then picks the HMAC key by
 * the version inside the token and compares a 40-bit truncated tag. Only after that does it check
 * the entitlement field, the reserved bits, the machine binding and the day range. Decoding tokens
 * and encoding machineCode share one 32-symbol alphabet at 5 bits per character.
 */
package com.welterex.neo.account.core.offline

import com.welterex.neo.account.OfflineEntitlement
import com.welterex.neo.account.OfflineTokenRejection
import com.welterex.neo.account.OfflineTokenStatus
import java.security.MessageDigest
import java.time.LocalDate
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pure offline-token decoder/verifier for one installation.
 *
 * Neither the constructor nor [verify] performs I/O. All inputs are supplied explicitly;
 * [floorDay] acts as a lower bound for the current day when checking expiry.
 */
class OfflineTokenVerifier(
    private val keys: Map<Int, ByteArray>,
    installationId: String,
) {
    /**
     * An installation whose id equals UNDEFINED_DEVICE_ID gets OTHER_MACHINE for every correctly
     * signed token.
     */
    private val machineBound = installationId != UNDEFINED_DEVICE_ID
    val machineHash: Long
    val machineCode: String

    init {
        val digest = MessageDigest.getInstance(SHA_256).digest(installationId.toByteArray())
        // 35 bits fill exactly 7 alphabet characters, so machineCode is this hash written in token
        // symbols.
        machineHash = digest.leadingBits(HASH_BITS)
        machineCode = machineHash.encoded(MACHINE_CODE_CHARS)
    }

    /** Verifies one user-entered token without touching storage, clocks, or device APIs. */
    fun verify(text: String, floorDay: Long): OfflineTokenStatus {
        val token = text.normalized()
        // The alphabet check also keeps decoded correct, because indexOf would return -1 for a
        // foreign character and set every bit.
        if (token.length != TOKEN_CHARS || token.any { it !in ALPHABET }) {
            return rejected(OfflineTokenRejection.MALFORMED)
        }

        // Characters 0–7 hold the principal, 8–15 the binding and 16–23 the tag, and each
        // 8-character group decodes to 40 bits.
        val payload = token.take(PAYLOAD_CHARS)
        val principal = token.take(GROUP_CHARS).decoded()
        val binding = payload.drop(GROUP_CHARS).decoded()
        val keyVersion = (principal ushr KEY_VERSION_SHIFT).toInt()
        // The top 5 principal bits select the key, and an unknown version counts as FORGED.
        val key = keys[keyVersion] ?: return rejected(OfflineTokenRejection.FORGED)
        // The tag covers the normalized payload text, so case and alias folding happen before the
        // signature check.
        val expectedTag = hmac(
            key,
            "$TAG_CONTEXT:$keyVersion:tag:$payload",
        ).leadingBits(TAG_BITS)
        val actualTag = token.drop(PAYLOAD_CHARS).decoded()
        if (!MessageDigest.isEqual(bytesOf(expectedTag), bytesOf(actualTag))) {
            return rejected(OfflineTokenRejection.FORGED)
        }

        // Field checks come after the tag check, so a bad field in a token that fails the tag is
        // reported as FORGED. Only values 0 and 1 of bits 30–34 are valid.
        val entitlement = ENTITLEMENTS[((principal ushr ENTITLEMENT_SHIFT) and FIELD_MASK).toInt()]
            ?: return rejected(OfflineTokenRejection.MALFORMED)
        // The low 5 binding bits must be zero, and the upper 35 bits carry the machine hash.
        if ((binding and FIELD_MASK) != 0L) return rejected(OfflineTokenRejection.MALFORMED)

        val boundHash = binding ushr RESERVED_BITS
        if (!machineBound || boundHash != machineHash) {
            return rejected(OfflineTokenRejection.OTHER_MACHINE)
        }

        // Bits 15–29 hold the issue day and bits 0–14 the expiry day, both epoch days up to 32767.
        val issuedAtDay = (principal ushr DAY_BITS) and DAY_MASK
        val expiresDay = principal and DAY_MASK
        // The issue day also acts as a floor. With floorDay 100, issue day 120 and expiry 110, the
        // larger value is 120, which is over 110, so the token is EXPIRED. Expiry on the floor day
        // itself is still valid.
        if (maxOf(floorDay, issuedAtDay) > expiresDay) {
            return rejected(OfflineTokenRejection.EXPIRED)
        }

        return OfflineTokenStatus.Valid(entitlement, LocalDate.ofEpochDay(expiresDay))
    }

    /** Big-endian bytes of the low [TAG_BYTES] bytes of a tag, for constant-time comparison. */
    private fun bytesOf(tag: Long): ByteArray =
        ByteArray(TAG_BYTES) { (tag shr (8 * (TAG_BYTES - 1 - it))).toByte() }

    companion object {
        /** Context prefix of the HMAC tag message. */
        const val TAG_CONTEXT: String = "agent-community-login-token"

        private const val UNDEFINED_DEVICE_ID = "000000000000000-0000-0000-0000-000000000000"
        private const val SHA_256 = "SHA-256"
        private const val HMAC_SHA_256 = "HmacSHA256"
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private val ALIASES = mapOf('O' to '0', 'I' to '1', 'L' to '1')
        private const val BITS_PER_CHAR = 5
        private const val TOKEN_CHARS = 24
        private const val GROUP_CHARS = 8
        private const val PAYLOAD_CHARS = 16
        private const val MACHINE_CODE_CHARS = 7
        private const val HASH_BITS = 35
        private const val TAG_BITS = 40
        private const val TAG_BYTES = 5
        private const val DAY_BITS = 15
        private const val RESERVED_BITS = 5
        private const val ENTITLEMENT_SHIFT = 30
        private const val KEY_VERSION_SHIFT = 35
        private const val FIELD_MASK = 0x1FL
        private const val DAY_MASK = 0x7FFFL
        private const val BYTE_MASK = 0xFFL
        private val ENTITLEMENTS = mapOf(
            0 to OfflineEntitlement.PAID,
            1 to OfflineEntitlement.TRIAL,
        )

        /** Computes the full HMAC-SHA256 of [message] under [key]. */
        fun hmac(key: ByteArray, message: String): ByteArray {
            val mac = Mac.getInstance(HMAC_SHA_256)
            mac.init(SecretKeySpec(key, HMAC_SHA_256))
            return mac.doFinal(message.toByteArray())
        }

        /**
         * For example, "ab-0l" becomes "AB01".
         */
        private fun String.normalized(): String = this
            .filterNot { it == '-' || it.isWhitespace() }
            .uppercase()
            .map { ALIASES[it] ?: it }
            .joinToString("")

        private fun String.decoded(): Long = fold(0L) { value, char ->
            (value shl BITS_PER_CHAR) or ALPHABET.indexOf(char).toLong()
        }

        private fun Long.encoded(chars: Int): String = (chars - 1 downTo 0)
            .map { shift -> ALPHABET[((this ushr (shift * BITS_PER_CHAR)) and FIELD_MASK).toInt()] }
            .joinToString("")

        /**
         * Reads the first 8 bytes big-endian and keeps the top bits, so the array needs at least 8
         * bytes. For 40 bits the shift is 24.
         */
        private fun ByteArray.leadingBits(bits: Int): Long {
            var result = 0L
            repeat(8) { result = (result shl 8) or (this[it].toLong() and BYTE_MASK) }
            return result ushr (64 - bits)
        }

        private fun rejected(reason: OfflineTokenRejection) = OfflineTokenStatus.Rejected(reason)
    }
}
