/*
 * Produces syntax-highlight spans for a code string and recomputes them whenever the editor color
 * scheme or Look and Feel changes. Message-bus listeners push a signal into a shared flow. Each
 * collection of highlight starts with one synthetic signal, then reads the current scheme and runs
 * the lexer pass inside a read action for every signal.
 */
package com.welterex.neo.platform.facade.intellij.highlighting

import com.welterex.neo.platform.facade.highlighting.CodeHighlightPort
import com.welterex.neo.platform.facade.highlighting.HighlightSpan
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onStart

/**
 * [CodeHighlightPort] implementation using the IntelliJ Lexer API.
 * Re-emits when the color scheme or Look & Feel changes.
 */
class IntellijCodeHighlightPort(lifetime: Lifetime) : CodeHighlightPort {

    /**
     * Capacity one with DROP_OLDEST means tryEmit from listener callbacks never suspends or fails,
     * and a burst of theme events collapses into one pending recompute.
     */
    private val themeChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        val connection = ApplicationManager.getApplication().messageBus.connect(lifetime.scope)
        connection.subscribe(EditorColorsManager.TOPIC, EditorColorsListener { themeChanges.tryEmit(Unit) })
        connection.subscribe(LafManagerListener.TOPIC, LafManagerListener { themeChanges.tryEmit(Unit) })
    }

    override fun highlight(code: String, language: String): Flow<List<HighlightSpan>> {
        // A blank language yields a single empty list and ignores later theme changes.
        if (language.isBlank()) return flowOf(emptyList())
        return themeChanges
            .onStart { emit(Unit) }
            .mapLatest {
                // mapLatest cancels an unfinished pass when a newer signal arrives, so only spans
                // for the newest scheme are emitted.
                val scheme = currentScheme()
                readAction { lexerHighlighting(code, language, scheme) }
            }
            .flowOn(Dispatchers.Default)
    }
}
