package com.welterex.neo.ui.foundation.button

import androidx.compose.runtime.Composable

// Empty composable content used by the copy button.
internal val emptyCopyButtonContent: @Composable () -> Unit = {}
