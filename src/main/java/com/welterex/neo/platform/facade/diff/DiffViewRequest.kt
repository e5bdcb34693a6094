package com.welterex.neo.platform.facade.diff

import java.nio.file.Path

/** 一处待审查改动：目标路径 + 改写前/后的完整文本。 */
data class DiffViewRequest(val path: Path, val before: String, val after: String)
