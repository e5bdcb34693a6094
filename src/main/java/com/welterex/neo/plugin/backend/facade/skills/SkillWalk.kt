/*
 * Search settings: maximum directory depth, whether symlinks are followed, and a per-root file
 * cap.
 */
package com.welterex.neo.plugin.backend.facade.skills

data class SkillWalk(
    val maxDepth: Int,
    val followLinks: Boolean,
    val limit: Int = Int.MAX_VALUE,
)
