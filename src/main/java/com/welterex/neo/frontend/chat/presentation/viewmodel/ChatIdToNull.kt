/*
 * Function object that maps every ChatId to null, ignoring its input.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.plugin.engine.core.ChatId

private object ChatIdToNull : kotlin.jvm.functions.Function1<ChatId, String?> {
    override fun invoke(it: ChatId): String? = null
}
