package com.welterex.neo.frontend.chat.presentation.state

/** 一个可选模型的展示数据。 */
data class ModelOptionUiState(
    /** 模型 id。 */
    val id: String,
    /** 展示文案。 */
    val label: String,
    /** 展示副标，可为空。 */
    val description: String? = null,
)
