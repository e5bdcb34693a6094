/*
 * Stand-in for the licence server. It answers the connectivity probe (availableModels) and always
 * refuses the community-login (offline) token: no licence is granted here.
 */
package com.welterex.neo.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

class LicenceServer : HttpHandler {
    override fun handle(exchange: HttpExchange) = when (exchange.localPath) {
        "availableModels" -> exchange.respond(200, "[]")
        "community-login-token" -> exchange.respond(403, """{"error":"licence_refused"}""")
        else -> exchange.respond(404, """{"error":"not_found"}""")
    }
}
