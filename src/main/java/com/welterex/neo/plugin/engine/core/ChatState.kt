package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.core.turnusage.TurnUsageState

import kotlinx.collections.immutable.PersistentList

/** Composed UI state for one chat. */
data class ChatState(
    val elements: PersistentList<ChatElement>,
    val runtime: RuntimeState,
    val commands: List<SlashCommand>,
    val contextUsage: ContextUsageState,
    val turnUsage: TurnUsageState,
    val modelSelection: ModelSelection,
    val thinkingLevel: ThinkingLevelSelection,
    val modeSelection: ModeSelection,
    val nativeConfigChanges: Map<NativeConfigDomain, Int>,
    val isStarted: Boolean,
)
