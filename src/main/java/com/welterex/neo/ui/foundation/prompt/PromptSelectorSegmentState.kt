/*
 * Holds one selector's local Compose state: hover comes from a supplied State, while active,
 * releaseHold and the pixel geometry fields are snapshot state. expanded stays true while any of
 * hover, active or releaseHold is set, so clearing active alone does not collapse the selector.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.State
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** 选择器向链传递的局部状态：hover、锚点几何和展开保持。 */
@Stable
class PromptSelectorSegmentState internal constructor(
    internal val interactionSource: MutableInteractionSource,
    private val hovered: State<Boolean>,
    internal val concaveStart: Boolean,
) {
    private var activeState by mutableStateOf(false)

    internal var active: Boolean
        get() = activeState
        set(value) {
            // 从 active 变为非 active 时置 releaseHold，使展开保持住。
            if (activeState && !value) releaseHold = true
            // The old value is checked before this write, so the check sees the previous
            // activeState.
            activeState = value
        }

    internal var releaseHold by mutableStateOf(false)

    internal val expansion = Animatable(0f)

    internal var overflowPx by mutableIntStateOf(0)

    internal var reachPx by mutableFloatStateOf(0f)

    internal var slotPx by mutableIntStateOf(0)

    internal var originInRootPx by mutableFloatStateOf(0f)

    internal var contentEndPx by mutableIntStateOf(0)

    internal var startBleed by mutableStateOf(0.dp)

    internal var fullTargetPx by mutableIntStateOf(-1)

    internal val fullPx = Animatable(0f)

    /**
     * Example: not hovered and active switched from true to false sets releaseHold, so this still
     * returns true.
     */
    val expanded: Boolean
        get() = hovered.value || active || releaseHold

    /**
     * Example: originInRootPx 120f and contentEndPx 80 give 200f.
     */
    internal val visualRightInRootPx: Float
        get() = originInRootPx + contentEndPx

    /**
     * concaveStart is fixed at construction, so the shape never changes for this object.
     */
    internal val shape: Shape
        get() = if (concaveStart) ConcaveStartPillShape else PromptPillDefaults.shape
}
