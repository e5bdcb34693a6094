/*
 * Parses and orders version strings of exactly three numeric parts with optional dot-separated
 * prerelease identifiers, dropping build metadata after '+'. Comparison checks core parts first,
 * then ranks a release above any prerelease of the same core, passing prerelease lists to
 * comparePrerelease.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

internal class AgentVersion private constructor(
    private val core: List<Long>,
    private val prerelease: List<String>,
) : Comparable<AgentVersion> {

    val isPrerelease: Boolean get() = prerelease.isNotEmpty()

    fun sameCore(other: AgentVersion): Boolean = core == other.core

    /**
     * Bumps minor and zeroes patch with prerelease "0", which sorts below every other prerelease
     * of that core, e.g. 1.4.2 gives 1.5.0-0.
     */
    fun nextMinor(): AgentVersion =
        AgentVersion(listOf(core[0], core[1] + 1, 0), listOf("0"))

    override fun compareTo(other: AgentVersion): Int {
        core.zip(other.core).firstOrNull { (left, right) -> left != right }
            ?.let { (left, right) -> return left.compareTo(right) }
        return when {
            prerelease.isEmpty() && other.prerelease.isEmpty() -> 0
            prerelease.isEmpty() -> 1
            other.prerelease.isEmpty() -> -1
            else -> comparePrerelease(prerelease, other.prerelease)
        }
    }

    override fun equals(other: Any?): Boolean = other is AgentVersion && compareTo(other) == 0

    override fun hashCode(): Int = 31 * core.hashCode() + prerelease.hashCode()

    companion object {
        private const val CORE_PARTS = 3

        fun parse(value: String): AgentVersion? {
            // Example: " 1.2.3-beta.1+build" gives core [1, 2, 3] and prerelease [beta, 1].
            val text = value.trim().substringBefore('+')
            val coreText = text.substringBefore('-')
            val core = coreText.split('.').map { part ->
                if (part.isEmpty() || !part.all { it.isDigit() }) return null
                part.toLongOrNull() ?: return null
            }
            if (core.size != CORE_PARTS) return null
            val prerelease = if (text.contains('-')) {
                text.substringAfter('-').split('.')
            } else {
                emptyList()
            }
            // Rejects inputs such as "1.2.3-" or "1.2.3-a..b".
            if (prerelease.any { it.isEmpty() }) return null
            return AgentVersion(core, prerelease)
        }
    }
}
