/*
 * Gathers every slice of chat-screen state into one immutable snapshot that the view model hands
 * to the UI. Changes arrive as new copies rather than edits in place. The snapshot holds the
 * content, process, prompt, backend bar, question queue, background tasks and starting directory.
 * The companion supplies a shared blank starting instance.
 */
package com.welterex.neo.frontend.chat.presentation.state

import java.nio.file.Path

/** VM → UI. All inbound from VM; UI never mutates directly. */
internal data class ChatUiState(
    /**
     * The currently-active chat id. Owned here rather than derived from the
     * inbound message stream, so the UI can react as soon as it changes.
     */
    val activeChatId: String?,
    val content: ChatContentUiState,
    val process: ChatProcessUiState,
    val prompt: PromptUiState,
    val backends: BackendBarUiState,
    /**
     * Interactive question panel state. Defaults to [QueueUiState.empty].
     */
    val queue: QueueUiState = QueueUiState.empty,
    /**
     * Background tasks view. Defaults to [BackgroundTasksUiState] with no tasks.
     */
    val backgroundTasks: BackgroundTasksUiState = BackgroundTasksUiState(),
    /**
     * Working directory the visible chat was started in, or `null` for a
     * chat with no recorded cwd.
     */
    val startedCwd: Path? = null,
) {
    /**
     * Builds the blank state once. Here the queue, background tasks and startedCwd fall back to
     * their defaults: empty queue, no tasks, null directory.
     */
    companion object {
        /**
         * Cached initial-state instance with every field defaulted and no
         * activeChatId. Exposed via [empty] so the same instance is shared.
         */
        private val Empty: ChatUiState = ChatUiState(
            activeChatId = null,
            content = ChatContentUiState(),
            process = ChatProcessUiState(),
            prompt = PromptUiState(),
            backends = BackendBarUiState(),
            queue = QueueUiState.empty,
        )

        /**
         * Every read returns the same cached Empty object, so a reference check against empty
         * holds until a copy replaces it.
         */
        val empty: ChatUiState
            get() = Empty
    }
}
