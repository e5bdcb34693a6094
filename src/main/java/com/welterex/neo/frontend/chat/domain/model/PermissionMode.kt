package com.welterex.neo.frontend.chat.domain.model

/**
 * Permission policy for the chat.
 */
enum class PermissionMode { ASK, BRAVE }
