/*
 * Turns one installer output line into an event. Gson decodes the line into EventLine, and its
 * type selects a progress or a result event. Phase strings are matched against AgentInstallPhase
 * names. Unknown phases and statuses are kept as text rather than dropped, and the JvmName sets
 * the Java-facing class name.
 */
@file:JvmName("AgentInstallerEventKt")

package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.failure.AgentInstallPhase

/**
 * Parses one output line into a progress/result event. Returns null for:
 *  - a non-JSON line;
 *  - a JSON object whose `type` is neither `progress` nor `result`.
 * An unrecognized `result` status is NOT returned as null: it is an [AgentInstallerEvent.UnrecognizedResult].
 */
fun installerEvent(line: String): AgentInstallerEvent? {
    // Any Gson failure, including malformed JSON, becomes null, and a literal null line also
    // decodes to null.
    val obj = runCatching { gson.fromJson(line, EventLine::class.java) }.getOrNull() ?: return null
    return when (obj.type) {
        "progress" -> AgentInstallerEvent.Progress(installerPhase(obj.phase.orEmpty()))
        "result" -> {
            val status = InstallerResultStatus.parse(obj.status.orEmpty())
            if (status == null) {
                AgentInstallerEvent.UnrecognizedResult(obj.status.orEmpty())
            } else {
                AgentInstallerEvent.Result(
                    status = status,
                    phase = obj.error?.phase?.let(::installerPhase),
                    message = obj.error?.message?.trim()?.ifEmpty { null },
                )
            }
        }
        else -> null
    }
}

private fun installerPhase(value: String): InstallerPhase =
    // Bootstrap is never matched from an installer line.
    AgentInstallPhase.entries.firstOrNull { it != AgentInstallPhase.BOOTSTRAP && it.name.lowercase() == value }
        ?.let(InstallerPhase::Known)
        ?: InstallerPhase.Unrecognized(value)
