package com.welterex.neo.frontend.language

import com.welterex.neo.platform.facade.application.ChoiceSetting
import com.welterex.neo.ui.foundation.text.UiLanguage
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The Settings choice for the display language: `settings.language.*` strings resolved in the
 * current language, choices off the available languages, and every change routed through
 * [UiLanguageStore.select].
 */
fun uiLanguageSetting(store: UiLanguageStore): ChoiceSetting = ChoiceSetting(
    label = { UiBundle.resolve(UiText.Resource("settings.language.label"), store.language.value) },
    comment = { UiBundle.resolve(UiText.Resource("settings.language.comment"), store.language.value) },
    choices = UiLanguage.entries.map { it.tag },
    choiceLabel = { tag -> UiLanguage.fromTag(tag)?.nativeName ?: tag },
    get = { store.language.value.tag },
    set = { tag -> UiLanguage.fromTag(tag)?.let { store.select(it) } },
)
