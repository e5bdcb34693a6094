@file:JvmName("RuleLocationKt")

package com.welterex.neo.plugin.backend.facade.rules

import java.nio.file.LinkOption
import java.nio.file.Path

/** 不跟随链接时带上 NOFOLLOW_LINKS。 */
internal fun linkOptions(followLinks: Boolean): Array<LinkOption> =
    if (followLinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)

/** 每个位置贡献的规则，按声明顺序拼接。 */
fun List<RuleLocation>.rulesIn(base: Path, followLinks: Boolean = true): List<Rule> =
    flatMap { it.rulesIn(base, followLinks) }
