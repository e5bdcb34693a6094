package com.welterex.neo.plugin.engine.core.diffsession

/**
 * The content a path had when it was first captured, and its content now.
 */
data class Delta(val originalContent: String, val currentContent: String)
