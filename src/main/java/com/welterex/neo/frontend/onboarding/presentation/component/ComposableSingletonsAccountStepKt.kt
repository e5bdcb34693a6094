/*
 * Keeps a single instance of a no-op composable, so every use shares the same lambda object.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

import androidx.compose.runtime.Composable

@Suppress("ktlint")
object ComposableSingletonsAccountStepKt {

    // Empty composable content used by the account step
    internal val emptyContent: @Composable () -> Unit = {}

}
