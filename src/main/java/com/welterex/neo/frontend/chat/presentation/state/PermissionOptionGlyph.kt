package com.welterex.neo.frontend.chat.presentation.state

/** 权限卡单个审批选项的语义标识。 */
enum class PermissionOptionGlyph { ALLOW_ONCE, ALLOW_ALWAYS, REJECT_ONCE, REJECT_ALWAYS, NONE }
