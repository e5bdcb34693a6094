package com.welterex.neo.plugin.backend.facade.rules

import java.nio.file.Path

/** 规则文件的加载方式。 */
sealed interface RuleLoad {
    /** 始终加载。 */
    data object Always : RuleLoad

    /** 仅对匹配这些 glob 的文件生效。 */
    data class Globs(val globs: List<String>) : RuleLoad

    /** 属于某个子目录的规则。 */
    data class NestedDirectory(val directory: Path) : RuleLoad

    /** 由 [parent] 导入的规则。 */
    data class Imported(val parent: Path) : RuleLoad
}
