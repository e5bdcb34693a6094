/*
 * Turns UiText into a string. Raw values pass through unchanged, while resource values load a
 * properties bundle for the language's locale and fill its MessageFormat pattern, resolving nested
 * UiText arguments first.
 */
package com.welterex.neo.ui.foundation.text

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * Presentation-neutral resolver: callers choose the bundle family and
 * language, while the module knows nothing about any UI view model.
 */
open class MessageBundle(
    private val baseName: String,
    private val classLoader: ClassLoader,
) {
    fun resolve(
        text: UiText,
        language: UiLanguage,
    ): String = when (text) {
        is UiText.Raw -> text.value
        is UiText.Resource -> {
            // getString throws MissingResourceException when the key is absent from the whole
            // bundle chain.
            val format = MessageFormat(bundle(language).getString(text.key), language.locale)
            // Recursion lets a resource argument itself be translated text, and all other
            // arguments are formatted by MessageFormat under the same locale.
            val resolvedArguments = text.args.map { argument ->
                if (argument is UiText) resolve(argument, language) else argument
            }
            format.format(resolvedArguments.toTypedArray())
        }
    }

    private fun bundle(language: UiLanguage): ResourceBundle = ResourceBundle.getBundle(
        baseName,
        language.locale,
        classLoader,
        BASE_FALLBACK_ONLY,
    )

    private companion object {
        /**
         * Disables the fallback to the host's default locale, so a missing
         * translation falls back to the base bundle instead of host-locale strings.
         */
        val BASE_FALLBACK_ONLY = ResourceBundle.Control.getNoFallbackControl(
            ResourceBundle.Control.FORMAT_PROPERTIES,
        )
    }
}
