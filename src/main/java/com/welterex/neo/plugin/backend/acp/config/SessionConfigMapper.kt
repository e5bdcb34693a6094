/*
 * Converts a session's ACP config options into a map keyed by agent-neo config axis. Only
 * select-type options with a recognised category survive. Each becomes a ConfigState built from
 * the option id, its choices and the choice matching its current value.
 */
package com.welterex.neo.plugin.backend.acp.config

import com.welterex.neo.plugin.engine.api.model.ConfigState
import com.welterex.neo.plugin.engine.api.model.ConfigValue
import com.welterex.neo.plugin.engine.api.model.SessionConfig
import com.agentclientprotocol.sdk.spec.AcpSchema

private const val MODEL_CATEGORY = "model"

private const val THINKING_CATEGORY = "thought_level"

private const val MODE_CATEGORY = "mode"

/**
 * Maps a session's ACP [AcpSchema.SessionConfigOption]s onto the agent-neo [SessionConfig]
 * axes. Only the known categories ([model][SessionConfig.MODEL],
 * [thought_level][SessionConfig.THINKING], [mode][SessionConfig.MODE]) are kept;
 * any other category is ignored. When a category occurs more than once, the first one wins.
 */
fun toSessionConfigs(options: List<AcpSchema.SessionConfigOption>?): Map<SessionConfig, ConfigState> =
    (options ?: emptyList())
        .filterIsInstance<AcpSchema.SessionConfigSelect>()
        .mapNotNull { option -> option.category().configOf()?.let { it to option.stateOf() } }
        .distinctBy { it.first }
        .toMap()

/**
 * Null or unrecognised categories give null, which makes toSessionConfigs drop the option.
 * Matching is exact and case-sensitive, so "Model" is ignored.
 */
private fun String?.configOf(): SessionConfig? = when (this) {
    THINKING_CATEGORY -> SessionConfig.THINKING
    MODE_CATEGORY -> SessionConfig.MODE
    MODEL_CATEGORY -> SessionConfig.MODEL
    else -> null
}

private fun AcpSchema.SessionConfigSelect.stateOf(): ConfigState {
    // Blank descriptions become null, so consumers see either real text or nothing.
    val values = options().map { choice ->
        ConfigValue(choice.value(), choice.name(), choice.description()?.takeIf(String::isNotBlank))
    }
    // If no choice id equals currentValue(), current is null but all choices are kept. For
    // example, current "x" with choices a and b gives a null current. With duplicate ids the first
    // choice wins.
    val current = values.firstOrNull { it.id == currentValue() }
    return ConfigState(id(), current, values)
}

/**
 * The mode and model states an answer of acp-core 0.14.0 carries, as select options of the mode and
 * model categories; a missing state gives no option.
 */
fun sessionConfigOptions(
    modes: AcpSchema.SessionModeState?,
    models: AcpSchema.SessionModelState?,
): List<AcpSchema.SessionConfigOption> = listOfNotNull(
    modes?.let { state ->
        select(MODE_CATEGORY, "Mode", state.currentModeId(), state.availableModes().orEmpty().map {
            AcpSchema.SessionConfigSelectOption(it.id(), it.name(), it.description(), null)
        })
    },
    models?.let { state ->
        select(MODEL_CATEGORY, "Model", state.currentModelId(), state.availableModels().orEmpty().map {
            AcpSchema.SessionConfigSelectOption(it.modelId(), it.name(), it.description(), null)
        })
    },
)

private fun select(category: String, name: String, current: String?, options: List<AcpSchema.SessionConfigSelectOption>) =
    AcpSchema.SessionConfigSelect("select", category, name, null, category, current, options, null)
