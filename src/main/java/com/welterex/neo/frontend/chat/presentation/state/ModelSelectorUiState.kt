package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList

/** Model Selector 面板状态。 */
sealed interface ModelSelectorUiState {
    /** 正在加载。 */
    data object Loading : ModelSelectorUiState

    /** 加载失败。 */
    data object Failed : ModelSelectorUiState

    /** 无模型可选。 */
    data object NoModels : ModelSelectorUiState

    /** 可选模型列表；[selectedId] 为当前选中项；[rejections] = 不可选的键→拒绝文案。 */
    data class Catalog(
        val items: ImmutableList<ModelOptionUiState>,
        val selectedId: String?,
        val rejections: Map<String, String> = emptyMap(),
    ) : ModelSelectorUiState
}
