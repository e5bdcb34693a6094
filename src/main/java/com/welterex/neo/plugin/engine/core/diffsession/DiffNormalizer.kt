/*
 * Pluggable hook that rewrites each Diff block before the reducer folds it; as a fun interface it
 * can be given as a lambda, and Identity is the default.
 */
package com.welterex.neo.plugin.engine.core.diffsession

import com.welterex.neo.plugin.engine.api.model.ToolContent

/**
 * Normalizes a `Diff` content block before it is folded by [DiffSessionReducer].
 * The default ([Identity]) returns the block unchanged.
 */
fun interface DiffNormalizer {
    /** Returns [diff] unchanged, or a normalized equivalent. */
    fun normalize(diff: ToolContent.Diff): ToolContent.Diff

    companion object {
        /** No-op normalizer. */
        val Identity: DiffNormalizer = DiffNormalizer { it }
    }
}
