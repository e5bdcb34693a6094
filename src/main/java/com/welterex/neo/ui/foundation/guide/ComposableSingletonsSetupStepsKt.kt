/*
 * Keeps one shared, empty ColumnScope composable lambda so no-op column content reuses a single
 * instance.
 */
package com.welterex.neo.ui.foundation.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Suppress("ClassName")
public object ComposableSingletonsSetupStepsKt {

    /** Empty column content. */
    internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}
}
