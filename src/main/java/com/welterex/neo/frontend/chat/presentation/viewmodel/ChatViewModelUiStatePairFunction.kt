/*
 * Pairs a chat projection with editor content as a stateless suspending two-argument function
 * object, usable wherever such a transform is expected.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.draft.EditorContent
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection

internal object ChatViewModelUiStatePairFunction : suspend (ChatProjection, EditorContent) -> Pair<ChatProjection, EditorContent> {
    override suspend fun invoke(chat: ChatProjection, editor: EditorContent): Pair<ChatProjection, EditorContent> = Pair(chat, editor)

}
