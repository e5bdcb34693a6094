/*
 * Builds and checks 43-char installation identifiers: 6 chars for the UTC date as ddMMuu, 1 OS
 * code char, and 36 chars for a lowercase UUID. isWellFormed checks all three parts plus the total
 * length.
 */
package com.welterex.neo.plugin.identity

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.toJavaInstant

internal object InstallationIdentifier {

    /**
     * Uses u rather than y because STRICT resolution of y needs an era, so parsing would fail.
     */
    private const val DATE_PATTERN = "ddMMuu"
    private const val DATE_LENGTH = 6
    private const val OS_CODE_LENGTH = 1
    private const val UUID_LENGTH = 36
    private const val LENGTH = DATE_LENGTH + OS_CODE_LENGTH + UUID_LENGTH

    private val date: DateTimeFormatter =
        DateTimeFormatter.ofPattern(DATE_PATTERN)
            .withResolverStyle(ResolverStyle.STRICT)

    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /**
     * UUID.toString is lowercase, which matches the regex; the random parameter lets a fixed UUID
     * be passed in.
     */
    fun create(clock: Clock, os: InstallationOsCode, random: UUID = UUID.randomUUID()): String =
        "${LocalDate.ofInstant(clock.now().toJavaInstant(), ZoneOffset.UTC).format(date)}${os.code}$random"

    fun isWellFormed(value: String): Boolean =
        value.length == LENGTH &&
            value.substring(0, DATE_LENGTH).isDate() &&
            value[DATE_LENGTH] in InstallationOsCode.codes &&
            uuid.matches(value.substring(DATE_LENGTH + OS_CODE_LENGTH))

    /**
     * Parsing only succeeds on a real calendar day, so day 31 in a 30-day month is rejected.
     */
    private fun String.isDate(): Boolean =
        all(Char::isDigit) && runCatching { LocalDate.parse(this, date) }.isSuccess
}
