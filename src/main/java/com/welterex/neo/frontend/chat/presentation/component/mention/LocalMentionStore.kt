package com.welterex.neo.frontend.chat.presentation.component.mention

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.welterex.neo.frontend.chat.repository.MentionStore

/**
 * Хранилище @-упоминаний — раздаётся через композиционное дерево. Если значение не предоставлено,
 * чтение завершается ошибкой.
 */
val LocalMentionStore: ProvidableCompositionLocal<MentionStore> =
    staticCompositionLocalOf<MentionStore> { error("MentionStore is not provided") }

/**
 * Хранилище упоминаний для чтения при отрисовке сообщения. Null означает, что хранилище не
 * предоставлено.
 */
val LocalMessageMentions: ProvidableCompositionLocal<MentionStore?> =
    staticCompositionLocalOf<MentionStore?> { null }
