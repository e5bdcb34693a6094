package com.welterex.neo.plugin.backend.facade

// 账号 token 端口：读出 ACP offer 里该 backend 的 token，以及判定一条会话错误是否属于别的 backend 的 token。
interface AccountTokenPort {
    // offer 的 _meta 每 backend 键：_meta[offerMetaKey] 是该 backend 自己的 token。
    val offerMetaKey: String

    // 该 backend 的 authenticate 方法 id。
    val methodId: String

    // 把 access/refresh token 映射为 authenticate 帧 _meta 的该 backend 字段。
    fun authenticateMeta(
        accessToken: String,
        refreshToken: String,
    ): Map<String, Any?>

    // 这条会话错误是否是别的 backend 的 token 坏了。
    fun isForeignToken(errorData: Any?): Boolean
}
