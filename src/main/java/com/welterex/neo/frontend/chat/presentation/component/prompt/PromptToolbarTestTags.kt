/*
 * Holds fixed test tag strings for the prompt toolbar's selectors and add controls; per-model tags
 * are built from a model id.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

/** Test tags for the prompt toolbar. */
object PromptToolbarTestTags {
    const val MODEL_SELECTOR = "prompt-model-selector"
    const val MODEL_FILTER = "prompt-model-filter"
    const val THINKING_SELECTOR = "prompt-thinking-selector"
    const val MODE_SELECTOR = "prompt-mode-selector"

    const val MODEL_PROVIDER = "prompt-model-provider"
    const val MODEL_ADD_OPEN = "prompt-model-add-open"
    const val PROVIDER_ADD_OPEN = "prompt-provider-add-open"

    /**
     * The id is appended verbatim, so tags are distinct only when ids are; for example, id "a1"
     * gives "prompt-model-option-a1".
     */
    fun modelOption(id: String): String = "prompt-model-option-$id"

    /** Tag of the remove control for the model with [id]. */
    fun modelRemove(id: String): String = "prompt-model-remove-$id"
}
