package com.welterex.neo.plugin.engine.core.diffsession

/**
 * The projected view: every touched path with its file state.
 */
data class DiffSession(val files: Map<String, FileDiff>)
