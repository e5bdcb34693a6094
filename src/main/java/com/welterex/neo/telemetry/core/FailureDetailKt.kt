/*
 * Scrubs a failed outcome's free-text detail of likely secrets. reduce runs two passes: credential
 * headers are cut to the end of their line, then each whitespace-delimited word is checked for a
 * KEY=value form or an absolute path.
 */
package com.welterex.neo.telemetry.core

import com.welterex.neo.telemetry.EventOutcome
import kotlin.text.Regex
import kotlin.text.RegexOption

private const val REDUCED = "<reduced>"

/** `Authorization: <token>` is reduced whole - its value is not always one word. */
private val CREDENTIAL_HEADER = Regex(
    """\b(Authorization|Proxy-Authorization|Cookie|Set-Cookie|X-Api-Key|Api-Key)\s*:[^\r\n]+""",
    RegexOption.IGNORE_CASE,
)

/** Tokens are whitespace-delimited words. */
private val WORD = Regex("""\S+""")

private val WINDOWS_ABSOLUTE_PATH = Regex("""^[A-Za-z]:[\\/].*""")

/**
 * A failure's detail with likely secrets reduced: credential headers, `KEY=value` pairs, and absolute
 * paths collapsed to their final segment. Other outcomes are returned unchanged.
 */
internal fun EventOutcome.withDetailReduced(): EventOutcome = when (this) {
    is EventOutcome.Failed -> copy(detail = reduce(detail))
    is EventOutcome.Succeeded, is EventOutcome.Cancelled, is EventOutcome.Interrupted -> this
}

private fun reduce(detail: String): String {
    // Headers go first because their value can span several words, e.g. "Cookie: a=1; b=2" becomes
    // "Cookie: <reduced>"; the header name keeps the case it was matched in.
    val withoutHeaders = CREDENTIAL_HEADER.replace(detail) { "${it.groupValues[1]}: $REDUCED" }
    return WORD.replace(withoutHeaders) { reduceWord(it.value) }
}

/** Reduce one whitespace-delimited token. */
private fun reduceWord(word: String): String {
    val equals = word.indexOf('=')
    // E.g. token=abc becomes token=<reduced>, while =abc (equals at index 0) and a/b=c (slash in
    // the name) fall through.
    if (equals > 0 && word.take(equals).isName()) {
        return "${word.take(equals)}=$REDUCED"
    }

    if (!word.isAbsolutePath()) return word

    // E.g. /home/u/report.txt gives report.txt and C:\logs\a.log gives a.log; a trailing
    // separator, as in /tmp/, leaves an empty leaf and so <reduced>.
    val leaf = word.substringAfterLast('/').substringAfterLast('\\')
    return leaf.ifEmpty { REDUCED }
}

/** Letters, digits, `_` and `.` only: with an `=` behind it this reads as a declaration. */
private fun String.isName(): Boolean = all { it.isLetterOrDigit() || it == '_' || it == '.' }

private fun String.isAbsolutePath(): Boolean = when {
    startsWith('/') -> true
    startsWith('~') -> true
    startsWith("\\\\") -> true
    else -> WINDOWS_ABSOLUTE_PATH.matches(this)
}
