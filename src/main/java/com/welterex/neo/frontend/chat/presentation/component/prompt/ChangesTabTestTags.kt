/*
 * Holds the string tags that tests use to find the changes tab row, its expansion toggle and its
 * show-diff button.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

internal object ChangesTabTestTags {

    /**
     * Тэг строки вкладки изменений.
     * */
    const val ROW = "chat-changes-tab-row"

    /**
     * Тэг expansion-кнопки вкладки изменений.
     * */
    const val EXPANSION = "chat-changes-tab-expansion"

    /**
     * Тэг кнопки показа diff.
     * */
    const val SHOW_DIFF = "chat-changes-tab-show-diff"
}
