package com.welterex.neo.frontend.chat.application.preference

import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.application.BooleanSetting
import com.welterex.neo.ui.foundation.text.UiText

/**
 * The local brave-by-default [BooleanSetting]. Turning it on stores brave as the default
 * permission mode, off stores ask. The label and comment resolve live from the language store.
 */
fun braveByDefaultSetting(preferences: ChatPreferenceStore, languages: UiLanguageStore): BooleanSetting =
    BooleanSetting(
        { languages.resolve(UiText.Resource("config.braveByDefault.label")) },
        { languages.resolve(UiText.Resource("config.braveByDefault.comment")) },
        { preferences.defaultPermissionMode() == PermissionMode.BRAVE },
        { brave -> preferences.setDefaultPermissionMode(if (brave) PermissionMode.BRAVE else PermissionMode.ASK) },
    )
