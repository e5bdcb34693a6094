/*
 * A directory to search for SKILL.md files, tagged with the scope its skills receive.
 */
package com.welterex.neo.plugin.backend.facade.skills

import java.nio.file.Path

data class SkillRoot(
    val directory: Path,
    val scope: SkillScope,
)
