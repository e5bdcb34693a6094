/*
 * Enumerates the display kinds a tool content line can have.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

internal enum class ToolContentLineKind { TEXT, PATH, CONTEXT, REMOVED, ADDED }
