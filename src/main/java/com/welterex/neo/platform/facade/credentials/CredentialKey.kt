package com.welterex.neo.platform.facade.credentials

/**
 * 凭据的索引：服务名（namespace）+ 账号名（name）。
 */
data class CredentialKey(val namespace: String, val name: String)
