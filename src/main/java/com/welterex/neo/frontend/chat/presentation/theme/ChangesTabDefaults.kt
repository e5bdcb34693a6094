/*
 * Sizes, spacing, row limits and colors for the changes tab. The file-row values and
 * MaxVisibleFiles bound the file list. The colors are drawn from NeoColors, and badge backgrounds
 * use BadgeBackgroundAlpha as a 0 to 1 fraction.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.theme.NeoShapes

/** ChangesTab 专用样式常量。 */
internal object ChangesTabDefaults {

    /** 文件行左侧图标尺寸。 */
    val FileIconSize: Dp = 16.dp

    /** 徽标形状。 */
    val BadgeShape: RoundedCornerShape = NeoShapes.extraSmall

    /** 徽标内字号。 */
    val BadgeFontSize = 10.sp

    /** 文件行高。 */
    val FileRowHeight: Dp = 28.dp

    /** 文件列表最多可见行数。 */
    const val MaxVisibleFiles: Int = 5

    /** 文件行内图标与路径文本之间的间距。 */
    val FileRowIconSpacing: Dp = 8.dp

    /** 操作控件之间的间距。 */
    val ActionsSpacing: Dp = 8.dp

    /** 文件元信息行内 +N / -N 两侧的间距。 */
    val CountGap: Dp = 4.dp

    /**
     * Added foreground is the palette's success color, and CreatedBadgeForeground reuses this
     * value so both stay the same.
     */
    val AddedForeground: Color = NeoColors.success
    /**
     * Removed foreground is the palette's error color.
     */
    val RemovedForeground: Color = NeoColors.error

    /** 徽标背景透明度。 */
    const val BadgeBackgroundAlpha: Float = 0.16f

    /** Created 沿用新增色，Modified 用 Warning 区分于 Added。 */
    val CreatedBadgeForeground: Color = AddedForeground
    /**
     * Warning color keeps Modified badges apart from the success-colored Created and Added ones.
     */
    val ModifiedBadgeForeground: Color = NeoColors.warning
}
