package com.welterex.neo.frontend.chat.presentation.state

/** 能力开关行的展示状态。 */
data class NativeConfigRowUiState(
    /** 连通态（见 [NativeConfigRowStatus]），可为 null。 */
    val status: NativeConfigRowStatus?,
    val enabled: Boolean,
    /** 行内查看文案，可为 null。 */
    val detail: String?,
    /** 行状态文案，可为 null。 */
    val label: NativeConfigRowLabel?,
    /** 该能力的写入往返仍在途。 */
    val busy: Boolean = false,
    /** 该行的移除往返在途。 */
    val removing: Boolean = false,
    /** 该能力的问题文案，逐条一项。 */
    val problems: List<String> = emptyList(),
    /** 该行可否被移除。 */
    val removable: Boolean = true,
)
