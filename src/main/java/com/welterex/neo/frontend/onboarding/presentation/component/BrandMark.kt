/*
 * Draws a square logo icon loaded from a resource path and sized by a single Dp value.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.PathIconKey

@Composable
fun BrandMark(
    logo: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // A null description marks the logo decorative; BrandLogoOwner's class determines how the path
    // resolves.
    Icon(
        key = PathIconKey(logo, BrandLogoOwner::class.java),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}
