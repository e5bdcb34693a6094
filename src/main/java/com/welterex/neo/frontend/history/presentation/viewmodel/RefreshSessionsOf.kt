/*
 * Returns the chat directory port's directory list as is, with no filtering or sorting.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import java.nio.file.Path

internal suspend fun refreshSessionsOf(port: ChatDirectoryPort): List<Path> = port.directories().orEmpty()
