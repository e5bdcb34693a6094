/*
 * Turns skill roots into Skill values by finding SKILL.md files under each root with the walk's
 * depth and link settings, then parsing each file's frontmatter.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.plugin.backend.facade.markdown.Frontmatter
import com.welterex.neo.plugin.backend.facade.scan.filesNamed
import com.welterex.neo.plugin.backend.facade.scan.readableText

import java.nio.file.Path

fun List<SkillRoot>.skillsIn(
    walk: SkillWalk,
    skip: (Path) -> Boolean = { false },
): List<Skill> = flatMap { it.skillsIn(walk, skip) }

/**
 * The limit counts per root, after skip and before parsing, so unparseable files still use up
 * slots.
 */
private fun SkillRoot.skillsIn(
    walk: SkillWalk,
    skip: (Path) -> Boolean,
): List<Skill> = directory.filesNamed(SKILL_FILE, walk.maxDepth, walk.followLinks)
    .filterNot(skip)
    .take(walk.limit)
    .mapNotNull { it.skillOf(scope) }

/**
 * Returns null, which drops the file, when its text is unreadable or its name or description is
 * missing.
 */
private fun Path.skillOf(scope: SkillScope): Skill? {
    val text = this.readableText() ?: return null
    val name = Frontmatter.string(text, "name") ?: return null
    val description = Frontmatter.string(text, "description") ?: return null
    return Skill(name, description, this, scope)
}

private const val SKILL_FILE = "SKILL.md"
