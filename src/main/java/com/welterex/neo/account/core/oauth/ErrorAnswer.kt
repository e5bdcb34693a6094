package com.welterex.neo.account.core.oauth

/** An error answer from the server. */
internal class ErrorAnswer(
  val error: String?,
)
