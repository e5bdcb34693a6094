/*
 * Six coarse size buckets with inclusive upper bounds; forFileCount picks the first band whose
 * bound the count does not exceed, so 1000 gives UP_TO_1_000 and 1001 gives UP_TO_10_000.
 */
package com.welterex.neo.platform.facade.workspace

/** Coarse workspace size. Never an exact file count. */
enum class WorkspaceSizeBand {
    UP_TO_100,
    UP_TO_1_000,
    UP_TO_10_000,
    UP_TO_100_000,
    UP_TO_1_000_000,
    OVER_1_000_000;

    companion object {
        /** Bucket a source-file count into a [WorkspaceSizeBand]. */
        fun forFileCount(sourceFiles: Long): WorkspaceSizeBand = when {
            // Zero and negative counts also land here.
            sourceFiles <= 100 -> UP_TO_100
            sourceFiles <= 1_000 -> UP_TO_1_000
            sourceFiles <= 10_000 -> UP_TO_10_000
            sourceFiles <= 100_000 -> UP_TO_100_000
            sourceFiles <= 1_000_000 -> UP_TO_1_000_000
            else -> OVER_1_000_000
        }
    }
}
