/*
 * Turns UiText into display strings during composition, reading the current language and message
 * bundle from static composition locals.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalUiLanguage = staticCompositionLocalOf { UiLanguage.English }

/**
 * There is no default bundle: resolving a UiText.Resource when no ancestor has provided one
 * throws.
 */
val LocalMessageBundle =
    staticCompositionLocalOf<MessageBundle> {
        error("No MessageBundle provided")
    }

@Composable
@ReadOnlyComposable
fun UiText.asString(): String =
    when (this) {
        is UiText.Raw -> value
        is UiText.Resource -> LocalMessageBundle.current.resolve(this, LocalUiLanguage.current)
    }

fun rawText(value: String): String = value

@Composable
@ReadOnlyComposable
fun stringResource(
    key: String,
    vararg args: Any,
): String = UiText.Resource(key, args.toList()).asString()
