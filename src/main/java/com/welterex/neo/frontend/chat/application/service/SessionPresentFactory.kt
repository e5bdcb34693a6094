/*
 * Wraps a path into a SessionDirectory.Present through a suspending invoke, so callers write
 * SessionPresentFactory(path).
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.domain.model.SessionDirectory

import java.nio.file.Path

internal object SessionPresentFactory {
    suspend operator fun invoke(path: Path): SessionDirectory.Present =
        SessionDirectory.Present(path)
}
