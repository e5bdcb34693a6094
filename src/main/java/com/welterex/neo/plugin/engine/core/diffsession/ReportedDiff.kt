/*
 * One file change taken from tool content; oldText may be null.
 */
package com.welterex.neo.plugin.engine.core.diffsession

data class ReportedDiff(val path: String, val oldText: String?, val newText: String)
