/*
 * One parsed SKILL.md: its frontmatter name and description, its path, and its root's scope.
 */
package com.welterex.neo.plugin.backend.facade.skills

import java.nio.file.Path

data class Skill(
    val name: String,
    val description: String,
    val path: Path,
    val scope: SkillScope,
)
