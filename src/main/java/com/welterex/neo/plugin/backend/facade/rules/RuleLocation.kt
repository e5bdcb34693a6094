/*
 * Describes where rule files live and turns each location into Rule values under a base path. A
 * File location gives at most one rule, and that rule always loads. A Directory location gives one
 * rule per markdown file, and the file's frontmatter decides whether it always loads or is limited
 * by globs. Files whose text cannot be read are dropped in both cases.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.plugin.backend.facade.markdown.Frontmatter
import com.welterex.neo.plugin.backend.facade.scan.markdownFilesIn
import com.welterex.neo.plugin.backend.facade.scan.readableText

import java.nio.file.Files
import java.nio.file.Path

/** 规则文件所在的位置。 */
sealed interface RuleLocation {
    val scope: RuleScope

    /** 收集 [base] 下该位置的规则：一个 `.md` 的目录，或单个文件。 */
    fun rulesIn(base: Path, followLinks: Boolean): List<Rule>

    /** 单个规则文件，内容可读时始终加载。 */
    data class File(
        val path: String,
        override val scope: RuleScope,
    ) : RuleLocation {
        override fun rulesIn(base: Path, followLinks: Boolean): List<Rule> {
            val file = base.resolve(path)
            // When links are not followed, a symbolic link at this path gives no rule, even if it
            // points to a regular file.
            if (!followLinks && Files.isSymbolicLink(file)) return emptyList()
            if (!Files.isRegularFile(file, *linkOptions(followLinks))) return emptyList()
            return listOfNotNull(file.readableText()?.let {
                Rule(file, scope, RuleLoad.Always)
            })
        }
    }

    /**
     * 规则目录，其中的文件可在 frontmatter 中用 glob 限定作用范围。
     *
     * @param globsKey frontmatter 中存放 glob 列表的键。
     */
    data class Directory(
        val path: String,
        override val scope: RuleScope,
        val globsKey: String,
    ) : RuleLocation {
        override fun rulesIn(base: Path, followLinks: Boolean): List<Rule> =
            base.resolve(path).markdownFilesIn(followLinks).mapNotNull { file ->
                file.readableText()?.let { Rule(file, scope, loadOf(it)) }
            }

        private fun loadOf(text: String): RuleLoad {
            val globs = Frontmatter.strings(text, globsKey)
            return if (globs.isEmpty()) RuleLoad.Always else RuleLoad.Globs(globs)
        }
    }
}
