/*
 * Gathers the fixed dp and sp sizes for the onboarding sign-in surface in one module-internal
 * object, so layouts share constants instead of repeating literals.
 */
package com.welterex.neo.frontend.onboarding.presentation.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Spacing and sizing tokens for the onboarding sign-in surface. */
@StabilityInferred(parameters = 1)
internal object OnboardingDefaults {

    /** Padding around the header row (title + mark); no padding below it. */
    val HeaderPadding: PaddingValues = PaddingValues(
        start = 16.dp,
        top = 10.dp,
        end = 16.dp,
        bottom = 0.dp,
    )
    val HeaderSpacing = 8.dp
    /**
     * In sp rather than dp, so this text size follows the user's font scale while the dp sizes
     * around it do not.
     */
    val HeaderTitleSize = 13.sp
    val HeaderMarkSize = 18.dp
    val WelcomeMarkSize = 44.dp

    val BodySpacing = 12.dp
    val ActionGap = 16.dp
    val IdentitySpacing = 2.dp

    /**
     * This uses the horizontal and vertical shorthand, so start and end get 12dp and top and
     * bottom get 10dp.
     */
    val InstallPadding: PaddingValues = PaddingValues(
        horizontal = 12.dp,
        vertical = 10.dp,
    )
    val CardBorderWidth = 1.dp
}
