/*
 * Lists the interface languages and resolves each one's tag to a Locale and a native display name.
 */
package com.welterex.neo.ui.foundation.text

import java.util.Locale

/** The supported interface languages, identified by their language [tag]. */
enum class UiLanguage(val tag: String) {
    English("en"),
    Russian("ru");

    val locale: Locale get() = Locale.forLanguageTag(tag)

    /** The language's name in the language itself, capitalized. */
    val nativeName: String
        get() = locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }

    companion object {
        /**
         * Requires an exact tag match, so tags like "en-US" give null.
         */
        fun fromTag(tag: String): UiLanguage? = entries.firstOrNull { it.tag == tag }
    }
}
