package com.welterex.neo.ui.foundation.prompt

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorDefaults

/** Default sizes for the prompt-backend selector pill. */
public object PromptBackendSelectorDefaults {
    /** Status dot size, used for the pill and option rows. */
    public val StatusDotSize: Dp = 8.dp

    /** Collapsed pill width (icon-only): the status dot plus horizontal padding on both sides. */
    public val CompactWidth: Dp = StatusDotSize + PromptPillDefaults.horizontalPadding * 2

    /** Expanded-label max width. */
    public val FullMaxWidth: Dp = PromptSelectorDefaults.triggerMaxWidth
}
