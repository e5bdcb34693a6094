package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.NeoShapes
import com.welterex.neo.ui.foundation.theme.TextSize

/**
 * AgentContext 页的几何常量。
 */
internal object AgentContextDefaults {
    /** 面板最大高度。 */
    val MaxHeight: Dp = 260.dp

    /** 分区上下留白。 */
    val SectionVerticalPadding: Dp = 6.dp

    /** 标签条上方留白。 */
    val TabRowTopPadding: Dp = 6.dp

    /** 标签条与内容之间的间距。 */
    val TabContentGap: Dp = 4.dp

    /** 标签条下分隔线的水平内缩。 */
    val HeaderDividerInset: Dp = 8.dp

    /** 标签条下分隔线粗细。 */
    val HeaderDividerThickness: Dp = 2.dp

    /** 数据行最小高度。 */
    val RowHeight: Dp = 26.dp

    /** 数据行字号。 */
    val RowFontSize = TextSize.row

    /** 色圆点直径。 */
    val DotSize: Dp = 8.dp

    /** 圆点与名称的间距。 */
    val DotSpacing: Dp = 8.dp

    /** 行内按钮/开关簇间距。 */
    val ControlSpacing: Dp = 2.dp

    /** 行内小按钮边长。 */
    val RowButtonSize: Dp = 22.dp

    /** 行内小按钮内图标尺寸。 */
    val RowButtonIconSize: Dp = 16.dp

    /** 开关位定宽。 */
    val ToggleSlotWidth: Dp = 30.dp

    /** 标签与控件簇的水平间距。 */
    val LabelControlsGap: Dp = 8.dp

    /** 禁用态控件透明度。 */
    const val DisabledControlAlpha = 0.4f

    /** 加载骨架条高度。 */
    val SkeletonBarHeight: Dp = 8.dp

    /** 加载骨架条形状。 */
    val SkeletonShape: RoundedCornerShape = NeoShapes.extraSmall

    /** 注脚上间距。 */
    val NoteTopPadding: Dp = 4.dp

    /** 注脚下留白。 */
    val NoteBottomPadding: Dp = 6.dp

    /** 描边粗细。 */
    val OutlineWidth: Dp = 1.dp

    /** 数据行容器圆角。 */
    val RowShape: RoundedCornerShape = NeoShapes.small

    /** 数据行容器内边距。 */
    val RowInnerPadding: Dp = 8.dp
}
