/*
 * Holds one found rule file with its scope and how it loads.
 */
package com.welterex.neo.plugin.backend.facade.rules

import java.nio.file.Path

data class Rule(
    val path: Path,
    val scope: RuleScope,
    val load: RuleLoad,
)
