// Stand-in for Jewel's Icon and IconActionButton (org.jetbrains.jewel.ui.component). An SVG file that the key's
// class can load (the plug-in's own icons) is drawn as it is. The host's icon art is not here: each other key is
// drawn as one solid placeholder shape (chevrons and arrows as triangles pointing their way, stop as a square,
// everything else as a disc with the first letter of its description or name) in a colour of the key's own; an icon button shows a short word on such a shape.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalJewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

@Composable
fun Icon(
    key: IconKey,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    colorFilter: ColorFilter? = null,
) {
    // The key's own colour, as faint as the tint or the content colour (a dimmed or disabled look stays).
    val color = keyColor(key).copy(alpha = tint.takeOrElse { LocalContentColor.current.takeOrElse { Color.Gray } }.alpha)
    val name = key.path.substringAfterLast('/').lowercase()
    val semantics = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    val density = LocalDensity.current
    val svg = remember(key, density) { loadSvg(key, density) }
    if (svg != null) {
        val filter = colorFilter ?: tint.takeIf { it.isSpecified }?.let { ColorFilter.tint(it) }
        Image(svg, contentDescription, modifier.then(semantics).size(16.dp), colorFilter = filter)
        return
    }
    // A disc carries the first letter of the description or the key's name, so icon-only buttons tell apart.
    // The letter is black or white by how light the disc looks over the theme's background.
    val background = if (LocalJewelTheme.current.isDark) Color.Black else Color.White
    val ink = if (lerp(background, color.copy(alpha = 1f), color.alpha).luminance() > 0.18f) Color.Black else Color.White
    val letter = rememberTextMeasurer().measure((contentDescription ?: name).take(1).uppercase(), TextStyle(ink, 9.sp, FontWeight.Bold))
    Canvas(modifier.then(semantics).size(16.dp)) {
        val w = size.width
        val h = size.height
        fun triangle(a: Offset, b: Offset, c: Offset) =
            drawPath(Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close() }, color)
        when {
            name.contains("up") -> triangle(Offset(w * .2f, h * .7f), Offset(w * .8f, h * .7f), Offset(w * .5f, h * .3f))
            name.contains("down") -> triangle(Offset(w * .2f, h * .3f), Offset(w * .8f, h * .3f), Offset(w * .5f, h * .7f))
            name.contains("left") -> triangle(Offset(w * .7f, h * .2f), Offset(w * .7f, h * .8f), Offset(w * .3f, h * .5f))
            name.contains("right") -> triangle(Offset(w * .3f, h * .2f), Offset(w * .3f, h * .8f), Offset(w * .7f, h * .5f))
            name.contains("stop") -> drawRect(color, Offset(w * .25f, h * .25f), size * .5f)
            else -> {
                drawCircle(color, radius = minOf(w, h) * .45f)
                drawText(letter, topLeft = Offset((w - letter.size.width) / 2, (h - letter.size.height) / 2))
            }
        }
    }
}

/** A colour of the key's own, from its path: a hue spread by the path's hash, dark enough for both themes. */
private fun keyColor(key: IconKey): Color = Color.hsl(((key.path.hashCode() * -0x61c88647) ushr 24) * 360f / 256, 0.65f, 0.45f)

/** The key's SVG file as a painter, when its class's loader has it. */
private fun loadSvg(key: IconKey, density: Density): Painter? {
    if (key !is PathIconKey || !key.path.endsWith(".svg")) return null
    val stream = key.iconClass.classLoader?.getResourceAsStream(key.path.removePrefix("/")) ?: return null
    return runCatching { stream.use { loadSvgPainter(it, density) } }.getOrNull()
}

@Composable
fun IconActionButton(
    key: IconKey,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusable: Boolean = true,
    colorFilter: ColorFilter? = null,
    iconModifier: Modifier = Modifier,
) = IconActionButtonWithWord(key, contentDescription, onClick, modifier, enabled, focusable, colorFilter, iconModifier, null)

/**
 * The icon button. Where the key's art is missing, the button shows a short word on one solid shape in the key's
 * colour (lighter while hovered, darker while pressed): the content description's first word, else the [tooltip]'s
 * content, else the key's name. A word of text widens a button sized for the icon alone.
 */
@Composable
internal fun IconActionButtonWithWord(
    key: IconKey,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    focusable: Boolean,
    colorFilter: ColorFilter?,
    iconModifier: Modifier,
    tooltip: (@Composable () -> Unit)?,
) {
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val pressed by interactions.collectIsPressedAsState()
    val density = LocalDensity.current
    val placeholder = remember(key, density) { loadSvg(key, density) } == null
    val word = contentDescription?.substringBefore(' ') ?: key.path.substringAfterLast('/').substringBefore('.').takeIf { tooltip == null }
    val measurer = rememberTextMeasurer()
    val style = LocalTextStyle.current
    val wordWidth = if (!placeholder || word == null) 0.dp else with(density) { measurer.measure(word, style, maxLines = 1).size.width.toDp() + 12.dp }
    Box(
        Modifier.widthIn(min = wordWidth).then(modifier)
            .background(if (hovered && enabled) LocalContentColor.current.copy(alpha = 0.1f) else Color.Transparent, RoundedCornerShape(4.dp))
            .hoverable(interactions)
            .clickable(interactions, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .then(if (focusable) Modifier.focusable(enabled, interactions) else Modifier)
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center,
    ) {
        if (!placeholder) {
            Icon(key, contentDescription, iconModifier, colorFilter = colorFilter)
        } else {
            val fill = keyColor(key).let { if (pressed && enabled) lerp(it, Color.Black, 0.3f) else if (hovered && enabled) lerp(it, Color.White, 0.25f) else it }
            Box(Modifier.background(fill, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp)) {
                CompositionLocalProvider(LocalContentColor provides if (fill.luminance() > 0.4f) Color.Black else Color.White) {
                    if (word != null) Text(word, maxLines = 1) else tooltip?.invoke()
                }
            }
        }
    }
}
