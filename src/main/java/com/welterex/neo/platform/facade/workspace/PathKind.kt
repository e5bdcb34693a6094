package com.welterex.neo.platform.facade.workspace

/**
 * What a workspace path is: a [FILE] or a [DIRECTORY].
 */
enum class PathKind { FILE, DIRECTORY }
