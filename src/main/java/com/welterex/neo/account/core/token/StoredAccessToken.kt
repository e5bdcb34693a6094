/*
 * Holds an access token value together with the instant it expires.
 */
package com.welterex.neo.account.core.token

import kotlin.time.Instant

class StoredAccessToken(
    val value: String,
    val expiresAt: Instant,
)
