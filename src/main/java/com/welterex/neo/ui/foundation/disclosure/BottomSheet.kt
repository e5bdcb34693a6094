/*
 * Draws a sheet anchored to the bottom of the caller's Box, with an optional dimming layer under
 * it, and keeps no visibility state of its own. The scrim click, the Escape key and the close
 * button all just call onDismissRequest, so the caller must set visible to false for either layer
 * to animate out. The scrim is composed before the sheet, so the sheet draws above it and gets
 * pointer input inside its own bounds. Both layers follow the same visible flag at the same pace,
 * so they enter and exit together.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionPace
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The Jewel bottom-sheet shell: a [DisclosurePanel] opening from the bottom
 * edge, composed over an optional scrim, with a header row (close control
 * wired) and a neutral content slot.
 *
 * BottomSheet is a [BoxScope] extension: it opens and closes by composition
 * state, aligned to the bottom of the enclosing box.
 *
 * [scrim] ON (default) draws a dimming layer over the whole box that consumes
 * pointer input and dismisses the sheet on click; OFF composes no scrim and
 * leaves the scene live. Escape also dismisses the sheet.
 *
 * [visible] drives two [AnimatedVisibility] instances: the scrim fades and
 * the sheet slides in from and out to the bottom edge, both at
 * [MotionPace.Long].
 *
 * [header] is a content slot rendered in a fixed-height, start-aligned row
 * beside the sheet's close control.
 */
@Composable
fun BoxScope.BottomSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    heightFraction: Float = BottomSheetDefaults.HeightFraction,
    background: Color = JewelTheme.globalColors.toolwindowBackground,
    scrim: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Scrim: the dimming + input-blocking layer; a click on it dismisses.
    if (scrim) {
        // matchParentSize sizes the scrim to the enclosing Box without adding to that Box's
        // measured size. The dim layer therefore covers whatever the other children laid out,
        // rather than making the Box larger.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.matchParentSize(),
            enter = MotionTransitions.fadeIn(MotionPace.Long),
            exit = MotionTransitions.fadeOut(MotionPace.Long),
        ) {
            // Being clickable makes the scrim consume taps, so the scene under it gets no pointer
            // input while it is shown. indication = null means a tap shows no ripple or highlight,
            // and the remembered interaction source survives recomposition.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = BottomSheetDefaults.ScrimAlpha))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismissRequest,
                    )
                    .testTag("bottom-sheet-scrim"),
            )
        }
    }

    // The sheet: slides in from and out to the bottom edge.
    val edge = MotionEdge.Bottom
    // The caller's modifier is applied before the alignment and fill, so it wraps the sheet's
    // outer layout. heightFraction scales the Box's maximum height; for example, a 1000px Box with
    // the default 0.7 gives a 700px sheet. Values are expected to lie between 0 and 1.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .fillMaxHeight(heightFraction),
        enter = MotionTransitions.slideIn(edge, MotionPace.Long),
        exit = MotionTransitions.slideOut(edge, MotionPace.Long),
    ) {
        // OpenEdge.Bottom matches the Bottom slide edge used by the enter and exit transitions
        // above.
        DisclosurePanel(
            openEdge = OpenEdge.Bottom,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("bottom-sheet")
                .onPreviewKeyEvent { event ->
                    val escape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
                    // onPreviewKeyEvent runs on the way down, before focused children see the key.
                    // It only fires while focus is inside the sheet. Checking only KeyDown means
                    // the matching KeyUp does not trigger a second dismissal.
                    if (escape) onDismissRequest()
                    // Returning true consumes Escape so focused children never get it. Every other
                    // key, and Escape's KeyUp, returns false and passes through.
                    escape
                },
            background = background,
            borderWidth = BottomSheetDefaults.BorderWidth,
        ) {
            // The header and divider have fixed heights, and the content Box takes the rest by
            // weight. The content area therefore shrinks or grows with heightFraction, while the
            // header stays the same size.
            Column(Modifier.fillMaxWidth().fillMaxHeight()) {
                // Header: the host's header content in a fixed-height row,
                // close control trailing. A fixed height keeps the divider +
                // content position independent of what the slot measures at.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = BottomSheetDefaults.HeaderPadding,
                            vertical = BottomSheetDefaults.HeaderVerticalPadding,
                        )
                        .height(BottomSheetDefaults.HeaderHeight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives this Box all the row width the close button leaves over.
                    // That keeps the button at the trailing end however wide or narrow the header
                    // content is.
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The header is measured within the row's fixed height, so a taller header
                        // cannot push the divider down.
                        header()
                    }
                    // The glyph is recolored through a tint ColorFilter. The
                    // fixed frame keeps the hit target stable; the icon draws
                    // inset inside it.
                    val closeTint = ColorFilter.tint(BottomSheetDefaults.closeIconTint())
                    // With focusable = false, keyboard traversal skips the button, so keyboard
                    // users dismiss the sheet through Escape instead. contentDescription is null,
                    // so the button has no accessibility label.
                    IconActionButton(
                        key = AllIconsKeys.Actions.Close,
                        contentDescription = null,
                        colorFilter = closeTint,
                        onClick = onDismissRequest,
                        modifier = Modifier
                            .padding(start = BottomSheetDefaults.CloseButtonStartPadding)
                            .size(BottomSheetDefaults.HeaderButtonSize)
                            .testTag("bottom-sheet-close"),
                        iconModifier = Modifier.size(BottomSheetDefaults.HeaderIconSize),
                        focusable = false,
                    )
                }

                // Divider between header and content.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(BottomSheetDefaults.DividerThickness)
                        .background(JewelTheme.globalColors.borders.normal),
                )

                // Content slot.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(
                            start = BottomSheetDefaults.ContentPadding,
                            end = BottomSheetDefaults.ContentPadding,
                            bottom = BottomSheetDefaults.ContentPadding,
                        )
                        .clipToBounds(),
                ) {
                    // clipToBounds comes after padding, so it clips to the inner, padded area and
                    // content drawn past that area is cut off. There is no top padding, so content
                    // sits right against the divider.
                    content()
                }
            }
        }
    }
}
