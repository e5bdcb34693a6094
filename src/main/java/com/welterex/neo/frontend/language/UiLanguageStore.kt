/*
 * Keeps the display language in a MutableStateFlow that starts from the settings registry, and
 * exposes that flow read-only. UI text is resolved against the current value through UiBundle.
 * select changes the flow first, then launches the persisting write on writeScope.
 */
package com.welterex.neo.frontend.language

import com.welterex.neo.plugin.settings.RefusalReason
import com.welterex.neo.plugin.settings.SettingsRegistry
import com.welterex.neo.plugin.settings.WriteOutcome
import com.welterex.neo.ui.foundation.text.UiLanguage
import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import mu.KotlinLogging

/**
 * The single source of truth for the current display language.
 *
 * One writable [StateFlow]; every language change flows through [select], the only mutation path.
 * The selection is persisted through the settings store.
 *
 * The persisted tag is read once at construction; an absent or unknown value resolves to the
 * default. The StateFlow is the in-memory source of truth: observers see a change instantly, and the
 * write to the settings store runs best-effort in the background.
 */
class UiLanguageStore(
    private val settings: SettingsRegistry,
    private val writeScope: CoroutineScope,
    default: UiLanguage = PRODUCT_LANGUAGE,
) {
    /**
     * A missing key and a stored tag that fromTag maps to null are handled the same way: both give
     * default, which is PRODUCT_LANGUAGE unless the caller passes another.
     */
    private val current = MutableStateFlow(
        settings.readText(KEY)?.let { UiLanguage.fromTag(it) } ?: default,
    )

    /** The current display language. */
    val language: StateFlow<UiLanguage> = current.asStateFlow()

    /** Resolves [text] against the current language. */
    fun resolve(text: UiText): String = UiBundle.resolve(text, current.value)

    /** The only language-change mutation path; unchanged values are ignored. */
    fun select(language: UiLanguage) {
        // Returning early skips both the flow update and a repeat settings write.
        if (current.value == language) return
        // The value is set synchronously, before the write, so observers switch at once even if
        // the write is slow or refused.
        current.value = language
        writeScope.launch {
            val outcome = settings.write(KEY, language.tag)
            // STORAGE refusals are not logged, while other refusal reasons get a warning. The flow
            // keeps the new value in every case.
            if (outcome is WriteOutcome.Refused && outcome.reason != RefusalReason.STORAGE) {
                logger.warn { "UI language $language is not stored: ${outcome.reason}" }
            }
        }
    }

    /**
     * requireNotNull makes class initialization fail if the "en" tag is not among the available
     * languages.
     */
    companion object {
        /** The settings-store key for this display preference. */
        const val KEY = "neo.ui.language"

        /** The product language, used as the default. */
        private val PRODUCT_LANGUAGE = requireNotNull(UiLanguage.fromTag("en")) { "Unknown product UI language: en" }
    }
}

/**
 * This file-level logger is used by the background write in select.
 */
private val logger = KotlinLogging.logger {}
