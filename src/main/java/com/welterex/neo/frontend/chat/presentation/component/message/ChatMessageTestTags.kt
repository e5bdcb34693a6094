/*
 * Constant testTag keys that tell user and assistant message nodes apart.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

/** Стабильные ключи `testTag` сообщений. */
object ChatMessageTestTags {
  const val USER: String = "chat-message-user"
  const val ASSISTANT: String = "chat-message-assistant"
}
