package com.welterex.neo.platform.facade.workspace

/** The UI state a settings form is rendered from. Either [done] or [working] makes it
    unsubmittable. A form whose [choices] [choiceRequired] is also gated on one of them
    being picked. */
data class SettingsFormState(
    val working: Boolean = false,
    val choices: List<SettingsChoice> = emptyList(),
    val problem: String? = null,
    val done: Boolean = false,
    val choiceRequired: Boolean = true,
) {
    /** Whether the form can be submitted right now: not working, not done, and, when a choice
     *  is required, at least one of the choices is picked. */
    val canSubmit: Boolean
        get() = !working &&
            !done &&
            (!choiceRequired || choices.any { it.chosen })
}
