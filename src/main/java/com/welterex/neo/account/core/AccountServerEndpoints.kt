/*
 * Holds the account server base URL, realm and client id, and derives the OpenID Connect
 * authorization and token URIs from them.
 */
package com.welterex.neo.account.core

import java.net.URI

/** Account server location and the OpenID Connect endpoints derived from it. */
data class AccountServerEndpoints(
    val accountUrl: URI,
    val realm: String,
    val clientId: String,
) {
    init {
        // The trailing slash makes resolve append the relative keycloak path instead of replacing
        // the URL's last segment.
        require(accountUrl.isAbsolute && accountUrl.path.endsWith("/")) { "Account URL must be absolute and end with /" }
    }

    val authorizationEndpoint: URI get() = openIdConnect("auth")
    val tokenEndpoint: URI get() = openIdConnect("token")

    private fun openIdConnect(endpoint: String): URI =
        accountUrl.resolve("keycloak/realms/$realm/protocol/openid-connect/$endpoint")
}
