/*
 * Builds the full chat state by running every sub-reducer on each event and packing their results
 * into one ChatState. Each sub-reducer handles exactly one field. The sub-reducers are created
 * once per instance and reused for every fold.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.core.turnusage.TurnUsageReducer

/** Composes purpose-specific chat reducers into the complete chat state. */
class ChatStateReducer(
    elementFolds: List<ChatElementIntercept> = emptyList(),
    chatElementTransforms: List<ChatElementTransform> = emptyList(),
) : Reducer<ChatState> {

    /**
     * Element intercepts and transforms are passed only to the elements reducer; no other field
     * sees them.
     */
    private val elements = ChatElementsReducer(elementFolds, chatElementTransforms)
    private val runtime = EngineStatusReducer()
    private val commands = SlashCommandsReducer()
    private val usage = UsageReducer()
    private val turnUsage = TurnUsageReducer()
    private val model = ModelSelectionReducer()
    private val thinking = ThinkingLevelReducer()
    private val mode = ModeSelectionReducer()
    private val nativeConfigChanges = NativeConfigChangeCountReducer()
    private val started = ChatStartedReducer()

    /**
     * Every field starts from its own reducer's initial state, so a fresh chat equals a chat
     * folded over no events.
     */
    override val initialState: ChatState = ChatState(
        elements = elements.initialState,
        runtime = runtime.initialState,
        commands = commands.initialState,
        contextUsage = usage.initialState,
        turnUsage = turnUsage.initialState,
        modelSelection = model.initialState,
        thinkingLevel = thinking.initialState,
        modeSelection = mode.initialState,
        nativeConfigChanges = nativeConfigChanges.initialState,
        isStarted = started.initialState,
    )

    /**
     * Every sub-reducer sees every event, even ones unrelated to its field. The turn-usage fold
     * reads state.modelSelection, which is the selection from before this event, not the newly
     * folded value. A model change carried by this same event therefore affects usage only from
     * the next event onward.
     */
    override fun fold(state: ChatState, event: StoredEngineEvent): ChatState = ChatState(
        elements = elements.fold(state.elements, event),
        runtime = runtime.fold(state.runtime, event),
        commands = commands.fold(state.commands, event),
        contextUsage = usage.fold(state.contextUsage, event),
        turnUsage = turnUsage.fold(state.turnUsage, event, state.modelSelection),
        modelSelection = model.fold(state.modelSelection, event),
        thinkingLevel = thinking.fold(state.thinkingLevel, event),
        modeSelection = mode.fold(state.modeSelection, event),
        nativeConfigChanges = nativeConfigChanges.fold(state.nativeConfigChanges, event),
        isStarted = started.fold(state.isStarted, event),
    )
}
