package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/** 聊天态设置页「模型」的编辑态：每供应商一格 [providers]；[statuses] 按键记最近一次写入的状态。 */
data class ModelEditUiState(
    val providers: ImmutableList<ProviderModelsUiState> = persistentListOf(),
    val statuses: Map<String, ConfigChangeStatus> = emptyMap(),
) {
    /** [key] 最近一次写入的状态；未写过 ⇒ [ConfigChangeStatus.Idle]。 */
    fun statusOf(key: String): ConfigChangeStatus = statuses[key] ?: ConfigChangeStatus.Idle
}
