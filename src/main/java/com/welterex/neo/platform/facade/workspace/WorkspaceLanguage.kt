package com.welterex.neo.platform.facade.workspace

/**
 * Languages present in the open workspace. [OTHER] is the collapse point for
 * languages not modelled as a first-class member.
 */
enum class WorkspaceLanguage { KOTLIN, JAVA, PYTHON, JAVASCRIPT, TYPESCRIPT, GO, CSHARP, PHP, OTHER }
