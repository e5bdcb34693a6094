@file:JvmName("ChatExportSerializerKt")

package com.welterex.neo.frontend.chat.application.service

/** Schema version of the chat export. A consumer should gate on [CHAT_EXPORT_SCHEMA_VERSION] before reading fields. */
const val CHAT_EXPORT_SCHEMA_VERSION: Int = 1
