package com.welterex.neo.account.core.oauth

import com.google.gson.annotations.SerializedName

/** A successful token endpoint answer; every field may be missing, and the client checks each one it needs. */
internal class TokenAnswer(
  @SerializedName("access_token") val accessToken: String?,
  /** The access token's lifetime in seconds. */
  @SerializedName("expires_in") val expiresIn: Long?,
  @SerializedName("refresh_token") val refreshToken: String?,
  @SerializedName("id_token") val idToken: String?,
)
