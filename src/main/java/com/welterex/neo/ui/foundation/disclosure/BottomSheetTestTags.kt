package com.welterex.neo.ui.foundation.disclosure

/**
 * [BottomSheet] 测试锚点。
 *
 * 稳定、有意义的标识，便于按 tag 精确取节点。
 */
object BottomSheetTestTags {
    /** 模态面板根节点 tag。 */
    const val SHEET = "bottom-sheet"

    /** 关闭按钮 tag。 */
    const val CLOSE = "bottom-sheet-close"

    /** 遮罩/backdrop tag。 */
    const val SCRIM = "bottom-sheet-scrim"
}
