/*
 * Holds the fresh-chat title resource and the rule that picks a chat's displayed title from two
 * optional strings.
 */
package com.welterex.neo.frontend.catalog.domain.model

import com.welterex.neo.ui.foundation.text.UiText

/**
 * Title used for a fresh chat. Returned as a [UiText.Resource] so the
 * string resolves through resources at display time.
 */
val NEW_CHAT_TITLE: UiText.Resource = UiText.Resource("chat.title.newChat")

/**
 * Resolves the display title for a chat:
 *  - [pushedTitle] wins when non-blank.
 *  - Else [listedTitle] fills in the gap when non-blank.
 * Returns null when neither source has anything.
 */
fun resolveChatTitle(pushedTitle: String?, listedTitle: String?): String? = when {
    // Blank counts as missing, so a pushed title of only spaces falls through to the listed one.
    !pushedTitle.isNullOrBlank() -> pushedTitle
    !listedTitle.isNullOrBlank() -> listedTitle
    else -> null
}
