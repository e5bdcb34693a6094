/*
 * Builds the platform choice setting for where chats open and wires it to the preference store and
 * the language store. One map supplies both the offered choice strings, which are enum names, and
 * their label keys. The label, current-answer and saving lambdas all translate between those
 * strings and ChatPlacePreference, so the setting only ever stores a recognized enum value.
 */
package com.welterex.neo.frontend.chat.application.preference

import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.domain.model.ChatPlacePreference
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.application.ChoiceSetting
import com.welterex.neo.ui.foundation.text.UiText

// The choices backing [chatPlaceSetting]: each enum value paired with the language key for
// its selectable label, in display order. This is the single source of both the enum names
// offered to the platform and the label for each.
private val CHAT_PLACE_CHOICES: Map<ChatPlacePreference, String> = mapOf(
    ChatPlacePreference.TOOL_WINDOW to "config.chatPlace.toolWindow",
    ChatPlacePreference.EDITOR_TAB to "config.chatPlace.editorTab",
)

/**
 * The local [ChoiceSetting] for the preferred chat placement. The remembered answer is the
 * [ChatPlacePreference] enum name; choices reference those names and the labels resolve
 * live from the language store.
 */
fun chatPlaceSetting(preferences: ChatPreferenceStore, languages: UiLanguageStore): ChoiceSetting =
    ChoiceSetting(
        { text(languages, "config.chatPlace.label") },
        { text(languages, "config.chatPlace.comment") },
        CHAT_PLACE_CHOICES.keys.map { it.name },
        { choice -> choiceLabel(languages, choice) },
        { preferences.chatPlace().name },
        { choice -> selectChoice(preferences, choice) },
    )

/**
 * Each lambda calls this, so label text is resolved every time the platform asks and follows the
 * current language.
 */
private fun text(languages: UiLanguageStore, key: String): String = languages.resolve(UiText.Resource(key))

// Only a choice carrying a known enum name is reported with its label; any other value is
// shown as it is.
private fun choiceLabel(languages: UiLanguageStore, choice: String): String =
    CHAT_PLACE_CHOICES.entries.firstOrNull { it.key.name == choice }?.let { text(languages, it.value) } ?: choice

// Persists the placement named by [choice]; an unrecognized choice is ignored.
private fun selectChoice(preferences: ChatPreferenceStore, choice: String) {
    // Matching uses the exact, case-sensitive enum name: "EDITOR_TAB" saves EDITOR_TAB, while
    // "editor_tab" matches no key and leaves the stored preference unchanged.
    CHAT_PLACE_CHOICES.keys.firstOrNull { it.name == choice }?.let(preferences::setChatPlace)
}
