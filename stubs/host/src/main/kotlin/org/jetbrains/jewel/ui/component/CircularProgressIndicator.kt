// Stand-in for Jewel's CircularProgressIndicator (org.jetbrains.jewel.ui.component): a spinning arc drawn with Compose.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier) {
    val angle by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
    )
    val color = JewelTheme.globalColors.text.normal
    // The spinner is always 16 dp and turns a 270° arc once a second in the normal text colour,
    // with no style to change it, unlike Jewel's indicator, which takes a style.
    Canvas(modifier.size(16.dp)) {
        val width = size.minDimension / 8f
        drawArc(color, angle, 270f, useCenter = false, style = Stroke(width, cap = StrokeCap.Round))
    }
}
