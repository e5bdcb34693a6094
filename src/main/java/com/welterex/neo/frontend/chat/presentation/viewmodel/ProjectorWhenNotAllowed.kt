/*
 * Gives the runtime's chat projector only when send access is not Allowed; gives null when access
 * is Allowed or there is no runtime.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjector
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime

private suspend fun projectorWhenNotAllowed(
    access: SendAccessStatus,
    runtime: ChatRuntime?,
): ChatProjector? =
    runtime?.chat?.takeIf { access != SendAccessStatus.Allowed }
