// Stand-in for Jewel's Icon and IconActionButton (org.jetbrains.jewel.ui.component). An SVG file that the key's
// class can load (the plug-in's own icons) is drawn as it is. The host's icon art is not here: each other key is
// drawn as one solid placeholder shape (chevrons and arrows as triangles pointing their way, stop as a square,
// everything else as a disc) in the tint or the content colour.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.unit.Density
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor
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
    val color = tint.takeOrElse { LocalContentColor.current.takeOrElse { Color.Gray } }
    val name = key.path.substringAfterLast('/').lowercase()
    val semantics = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    val density = LocalDensity.current
    val svg = remember(key, density) { loadSvg(key, density) }
    if (svg != null) {
        val filter = colorFilter ?: tint.takeIf { it.isSpecified }?.let { ColorFilter.tint(it) }
        Image(svg, contentDescription, modifier.then(semantics).size(16.dp), colorFilter = filter)
        return
    }
    Canvas(modifier.then(semantics).size(16.dp)) {
        val w = size.width
        val h = size.height
        fun triangle(a: Offset, b: Offset, c: Offset) =
            drawPath(Path().apply { moveTo(a.x, a.y); lineTo(b.x, b.y); lineTo(c.x, c.y); close() }, color, colorFilter = colorFilter)
        when {
            name.contains("up") -> triangle(Offset(w * .2f, h * .7f), Offset(w * .8f, h * .7f), Offset(w * .5f, h * .3f))
            name.contains("down") -> triangle(Offset(w * .2f, h * .3f), Offset(w * .8f, h * .3f), Offset(w * .5f, h * .7f))
            name.contains("left") -> triangle(Offset(w * .7f, h * .2f), Offset(w * .7f, h * .8f), Offset(w * .3f, h * .5f))
            name.contains("right") -> triangle(Offset(w * .3f, h * .2f), Offset(w * .3f, h * .8f), Offset(w * .7f, h * .5f))
            name.contains("stop") -> drawRect(color, Offset(w * .25f, h * .25f), size * .5f, colorFilter = colorFilter)
            else -> drawCircle(color, radius = minOf(w, h) * .3f, colorFilter = colorFilter)
        }
    }
}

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
) {
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    Box(
        modifier
            .background(if (hovered && enabled) LocalContentColor.current.copy(alpha = 0.1f) else Color.Transparent, RoundedCornerShape(4.dp))
            .hoverable(interactions)
            .clickable(interactions, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .then(if (focusable) Modifier.focusable(enabled, interactions) else Modifier)
            .alpha(if (enabled) 1f else 0.4f),
        contentAlignment = Alignment.Center,
    ) {
        Icon(key, contentDescription, iconModifier, colorFilter = colorFilter)
    }
}
