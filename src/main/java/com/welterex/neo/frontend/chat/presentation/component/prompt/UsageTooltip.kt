/*
 * Models a tooltip that is either empty or shows used and capacity token counts as display
 * strings.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

sealed interface UsageTooltip {
    data object NothingUsed : UsageTooltip

    data class Measured(
        val usedTokens: String,
        val capacityTokens: String,
    ) : UsageTooltip
}
