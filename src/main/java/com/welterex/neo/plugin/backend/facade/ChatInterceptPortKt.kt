/*
 * Merges a backend's optional chat intercept port with the generic intercept and transform into a
 * single ChatInterceptPort.
 */
@file:JvmName("ChatInterceptPortKt")

package com.welterex.neo.plugin.backend.facade

import com.welterex.neo.plugin.backend.facade.permission.StandalonePermissionPlaceholder
import com.welterex.neo.plugin.backend.facade.subagent.SubagentRunTransformChat

// 通用拦截与 transform 在此与 backend 自身贡献合并；无 backend ChatInterceptPort 时通用项仍生效。
// intercepts：通用拦截在前，backend 特异项在后。transforms：backend 自家在前，通用 subagent 收束在后。
fun BackendPorts.chatIntercepts(): ChatInterceptPort {
    // A missing port contributes empty lists, so the result always holds at least the permission
    // placeholder and the subagent transform.
    val backend = get(BackendCapability.ChatIntercepts)
    // The backend's intercepts() and transforms() are called once here, so the merged lists are
    // fixed at this call.
    return ChatIntercepts(
        listOf(StandalonePermissionPlaceholder) + (backend?.intercepts() ?: emptyList()),
        (backend?.transforms() ?: emptyList()) + listOf(SubagentRunTransformChat),
    )
}
