@file:JvmName("ErrorLinksKt")

package com.welterex.neo.ui.foundation.card

import androidx.compose.runtime.staticCompositionLocalOf

/** Null unless a provider supplies [ErrorLinks]. */
val LocalErrorLinks = staticCompositionLocalOf<ErrorLinks?> { null }
