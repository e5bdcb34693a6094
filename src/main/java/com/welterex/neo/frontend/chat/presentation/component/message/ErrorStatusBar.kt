/*
 * Turns a turn's error status into stateless chat UI: one `when` picks a layout per status, and
 * the two callbacks pass straight through to the buttons and card. In the counting case the
 * available width is read once and turned into per-button label flags for the private helper.
 * `onRetryNow` is shared by the countdown's retry button and the terminal card's retry action.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.application.retry.TurnErrorStatus
import com.welterex.neo.frontend.chat.presentation.theme.ErrorStatusBarDefaults
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * 错误状态栏内容渲染（[TurnErrorStatus] -> 无状态 UI）。
 *
 * - Retrying -> 「正在重试…」shimmer
 * - Counting -> 倒计时 shimmer + 「重试」/「停止」按钮
 * - Terminal -> [ErrorCard] 展示错误详情
 *
 * 布局：Counting 使用 [BoxWithConstraints] 感知可用宽度，省略/显示文字标签。
 */
@Composable
fun ErrorStatusBar(
    state: TurnErrorStatus,
    onRetryNow: () -> Unit,
    onStopAutoretry: () -> Unit,
    modifier: Modifier = Modifier,

    ) {
    when (state) {
        is TurnErrorStatus.Retrying -> {
            ShimmerText(
                text = stringResource("chat.status.retrying"),
                modifier = modifier,
            )
        }

        is TurnErrorStatus.Counting -> {
            BoxWithConstraints(modifier = modifier) {
                // Each button checks its own width threshold, so at a width between the two
                // thresholds only one of the buttons keeps its text label.
                val showRetryLabel = maxWidth >= ErrorStatusBarDefaults.RetryLabelMinWidth
                val showStopLabel = maxWidth >= ErrorStatusBarDefaults.StopLabelMinWidth

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A weight with `fill = false` makes the Row measure both buttons first, then
                    // give the countdown the remaining width. The countdown takes only its natural
                    // width when there is room, and is clipped to one ellipsized line when there
                    // is not, so the buttons never shrink.
                    ShimmerText(
                        text = stringResource("chat.status.retryingIn", state.remainingSeconds),
                        modifier = Modifier.weight(1f, fill = false),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LabeledActionButton(
                        label = stringResource("chat.status.retry"),
                        iconKey = AllIconsKeys.Actions.Refresh,
                        showLabel = showRetryLabel,
                        onClick = onRetryNow,
                    )
                    LabeledActionButton(
                        label = stringResource("chat.status.stop"),
                        iconKey = AllIconsKeys.Run.Stop,
                        showLabel = showStopLabel,
                        onClick = onStopAutoretry,
                    )
                }
            }
        }

        is TurnErrorStatus.Terminal -> {
            // The terminal card offers only retry; `onStopAutoretry` is not reachable from this
            // state.
            ErrorCard(
                title = stringResource("chat.status.stoppedWithError"),
                modifier = modifier,
                detail = state.errorDetail.asString(),
                onRetry = onRetryNow,
            )
        }
    }
}

/**
 * Renders one fixed-height, padded action button whose text can be hidden; hiding the text does
 * not change the button's height, padding or click behaviour.
 */
@Composable
private fun LabeledActionButton(
    label: String,
    iconKey: IconKey,
    showLabel: Boolean,
    onClick: () -> Unit,
) {
    ActionButton(
        onClick = onClick,
        modifier = Modifier
            .height(ErrorStatusBarDefaults.ButtonHeight)
            .padding(horizontal = ErrorStatusBarDefaults.ButtonPadding),
    ) {
        // When the text is hidden, the label becomes the icon's content description so the button
        // still has an accessible name. When the text is shown it is null, so the name is not
        // announced twice.
        Icon(
            key = iconKey,
            contentDescription = if (showLabel) null else label,
            modifier = Modifier.size(ErrorStatusBarDefaults.IconSize),
        )
        if (showLabel) {
            // The spacer goes inside the label branch so icon-only buttons get no trailing gap.
            Spacer(Modifier.width(ErrorStatusBarDefaults.IconLabelSpacing))
            Text(label)
        }
    }
}
