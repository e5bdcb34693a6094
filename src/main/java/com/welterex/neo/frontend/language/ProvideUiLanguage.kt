/*
 * Provides the store's current language and the UiBundle messages to content through composition
 * locals, so readers recompose whenever the language changes.
 */
package com.welterex.neo.frontend.language

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.welterex.neo.ui.foundation.text.LocalMessageBundle
import com.welterex.neo.ui.foundation.text.LocalUiLanguage

@Composable
fun ProvideUiLanguage(
    languages: UiLanguageStore,
    content: @Composable () -> Unit,
) {
    // The no-argument collectAsState reads the StateFlow's current value, so even the first
    // composition has a language.
    val language by languages.language.collectAsState()
    CompositionLocalProvider(
        LocalUiLanguage provides language,
        LocalMessageBundle provides UiBundle,
        content = content,
    )
}
