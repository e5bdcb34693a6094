/*
 * Moves one StateFlow through Closed, Naming, Scoping and Adding, and ignores each intent unless
 * the current state accepts it. A valid trimmed name advances to Scoping. Choosing a layer sets
 * Adding and launches the backend call on the given scope. Success closes the flow, and any
 * non-cancellation failure returns to Naming with the error as the name problem. After a
 * successful add, the inventory refresh is awaited before the written file's path is resolved and
 * opened, when those optional collaborators exist.
 */
package com.welterex.neo.frontend.chat.application.config

import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddIntent
import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddStatus
import com.welterex.neo.frontend.chat.domain.model.config.DocumentNameProblem
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Adds a skill or rule: naming, then choosing the layer, then the add
 * itself, after which the written file is opened.
 */
class DocumentAddController(
    private val scope: CoroutineScope,
    private val domain: NativeConfigDomain,
    private val backend: BackendSession,
    private val inventory: ChatInventory?,
    private val paths: ToolPathNavigator?,
) {
    private val mutableState = MutableStateFlow<DocumentAddStatus>(DocumentAddStatus.Closed)
    val state: StateFlow<DocumentAddStatus> = mutableState.asStateFlow()

    /**
     * Makes each read-then-write of the state atomic across callers, so two Scope intents can't
     * both see Scoping and start two adds. The launched coroutine later writes the state without
     * holding this lock.
     */
    @Synchronized
    fun handle(intent: DocumentAddIntent) {
        val current = mutableState.value
        when (intent) {
            // Ignored while a step is showing, so Open never resets a half-typed name.
            DocumentAddIntent.Open -> if (current == DocumentAddStatus.Closed) {
                mutableState.value = DocumentAddStatus.Naming()
            }
            // Ignored mid-add because the launched coroutine sets the final state itself when the
            // add ends.
            DocumentAddIntent.Cancel -> if (current !is DocumentAddStatus.Adding) {
                mutableState.value = DocumentAddStatus.Closed
            }
            DocumentAddIntent.Back -> back(current)
            is DocumentAddIntent.Name -> name(current, intent.name.trim())
            is DocumentAddIntent.Scope -> scoped(current, intent.layer)
        }
    }

    private fun back(current: DocumentAddStatus) {
        when (current) {
            // Cancels rather than going back: Naming is the first step.
            is DocumentAddStatus.Naming -> mutableState.value = DocumentAddStatus.Closed
            is DocumentAddStatus.Scoping ->
                mutableState.value = DocumentAddStatus.Naming(current.name)
            // Mid-add; nothing to go back to.
            is DocumentAddStatus.Adding -> Unit
            // Stale event; nothing to go back from.
            DocumentAddStatus.Closed -> Unit
        }
    }

    private fun name(current: DocumentAddStatus, name: String) {
        // Only the naming step takes a name.
        if (current !is DocumentAddStatus.Naming) return
        val problem = problemOf(name)
        mutableState.value =
            // Keeps the typed name, so it is not lost for the redo.
            if (problem != null) current.copy(name, problem) else DocumentAddStatus.Scoping(name)
    }

    /**
     * Checks the name, with whitespace runs turned into dashes, against the
     * naming rules of the domain.
     */
    private fun problemOf(name: String): DocumentNameProblem? {
        // Only the check uses the slug. For example, "my  skill" becomes "my-skill" and passes,
        // while "My Skill" becomes "My-Skill" and fails on the capitals.
        val slug = name.replace(WHITESPACE, "-")
        return when {
            // Checked first, so an empty name reports Missing rather than Invalid. A domain other
            // than Skills or Rules accepts any non-empty name.
            name.isEmpty() -> DocumentNameProblem.Missing
            domain == NativeConfigDomain.Skills && !isSkillName(slug) ->
                DocumentNameProblem.Invalid
            domain == NativeConfigDomain.Rules && !isRulePath(slug) ->
                DocumentNameProblem.Invalid
            else -> null
        }
    }

    /**
     * Lowercase letters and digits in dash-separated groups, at most 64 characters. "a-b1" passes,
     * while "-a", "a--b" and "A" fail.
     */
    private fun isSkillName(name: String): Boolean =
        name.length <= MAX_SKILL_NAME_LENGTH && SKILL_NAME.matches(name)

    /**
     * Relative and traversal-free: no backslash or NUL, and no empty, `.`
     * or `..` segment.
     */
    private fun isRulePath(name: String): Boolean {
        // "team/style" passes, while "/abs", "a//b", "a/" and "a/../b" fail on an empty or dot
        // segment.
        if ('\\' in name || '\u0000' in name) return false
        return name.split('/').none { it.isEmpty() || it == "." || it == ".." }
    }

    private fun scoped(current: DocumentAddStatus, layer: ConfigLayer) {
        // Only the scope step takes a target; a re-choice would otherwise
        // overwrite `Adding`.
        if (current !is DocumentAddStatus.Scoping) return
        val name = current.name
        // Set before launching, so a repeated Scope intent hits the guard above and no second add
        // starts.
        mutableState.value = DocumentAddStatus.Adding(name, layer)

        scope.launch {
            mutableState.value =
                try {
                    add(name, layer)
                    DocumentAddStatus.Closed
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Back at naming, with the failure as the problem.
                    DocumentAddStatus.Naming(name, DocumentNameProblem.Refused(error.toFailure()))
                }
        }
    }

    /**
     * A rule is added with empty content and a skill with the placeholder description. A thrown
     * backend error skips the refresh and navigation and reaches the catch in scoped.
     */
    private suspend fun add(name: String, layer: ConfigLayer) {
        val result =
            backend.manageNativeConfig(
                if (domain == NativeConfigDomain.Skills) {
                    NativeConfigRequest.AddSkill(layer, name, SKILL_DESCRIPTION_PLACEHOLDER)
                } else {
                    NativeConfigRequest.AddRule(layer, name, "")
                },
            )

        // Awaited so the new item is already listed when its file opens. Without an inventory this
        // step is skipped.
        inventory?.refreshQuietly()?.await()
        // The file opens only when the result is Changed with a Skill or Rule detail and the
        // navigator resolves that path.
        val resolved = pathOf(result)?.let { paths?.resolve(it) }
        if (resolved != null) paths?.navigate(resolved)
    }

    /** What was just written, to open it with. */
    private fun pathOf(result: NativeConfigResult): String? =
        when (val detail = (result as? NativeConfigResult.Changed)?.item?.detail) {
            is NativeConfigItemDetail.Skill -> detail.path
            is NativeConfigItemDetail.Rule -> detail.path
            else -> null
        }

    private companion object {
        /** Written as the description of a new skill. */
        private const val SKILL_DESCRIPTION_PLACEHOLDER = "[enter your description]"

        /** Length limit for a skill name. */
        private const val MAX_SKILL_NAME_LENGTH = 64

        private val SKILL_NAME = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")
        private val WHITESPACE = Regex("\\s+")
    }
}
