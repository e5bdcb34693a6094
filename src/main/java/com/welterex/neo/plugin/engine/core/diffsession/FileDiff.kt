/*
 * Per-path edit record whose variant tells whether the file was created or modified.
 */
package com.welterex.neo.plugin.engine.core.diffsession

sealed interface FileDiff {
    val path: String

    val deltas: List<Delta>

    data class Created(override val path: String, override val deltas: List<Delta>) : FileDiff

    data class Modified(override val path: String, override val deltas: List<Delta>) : FileDiff
}
