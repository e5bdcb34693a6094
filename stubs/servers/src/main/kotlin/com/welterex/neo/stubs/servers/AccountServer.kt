/*
 * Stand-in for the account server: a plain OpenID Connect sign-in (authorization code with PKCE
 * S256 and a loopback redirect, no password), its token endpoint (code exchange and refresh), the
 * account balance read with a bearer access token, the plan catalogue (plans-info) and plain
 * cabinet pages. Tokens are JWTs signed with a key made at start; the answers are built from
 * StubData.
 */
package com.welterex.neo.stubs.servers

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.InetAddress
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class AccountServer(private val data: StubData, private val accountUrl: URI) : HttpHandler {
    private val gson = Gson()
    private val random = SecureRandom()
    /**
     * The key is made afresh at each start, so the HS256 tokens can be checked only by this
     * process, and verifiedSubject refuses any token issued before a restart.
     */
    private val key = ByteArray(32).also(random::nextBytes)
    private val startedAt = Instant.now()

    /** An issued, not yet used authorization code. */
    private class Grant(val account: StubData.Account, val clientId: String, val redirectUri: String, val challenge: String, val nonce: String?, val expiresAt: Instant)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    private val openIdPath = "keycloak/realms/${data.realm}/protocol/openid-connect/"

    override fun handle(exchange: HttpExchange) = try {
        when (val path = exchange.localPath) {
            openIdPath + "auth" -> authorize(exchange)
            openIdPath + "token" -> token(exchange)
            "api/v1/data/balance" -> balance(exchange)
            "api/v1/data/plans-info/en" -> exchange.respond(200, gson.toJson(mapOf("plans" to data.plans)))
            "", "billing" -> exchange.respond(200, page("Account ${path.ifEmpty { "overview" }}", "<p>The account cabinet stand-in.</p>"), HTML)
            else -> exchange.respond(404, """{"error":"not_found"}""")
        }
    } catch (error: Exception) {
        exchange.respond(500, """{"error":"server_error"}""")
    }

    /** The sign-in page; `login_hint` (or the page's form) names the account, `cancel` declines. */
    private fun authorize(exchange: HttpExchange) {
        val query = parameters(exchange.requestURI.rawQuery) +
            (if (exchange.requestMethod == "POST") parameters(exchange.requestBody.readAllBytes().decodeToString()) else emptyMap())
        val redirectUri = query["redirect_uri"]
        // Any http redirect to a loopback host is accepted, whatever its port or path, rather than
        // only a redirect URI registered for the client.
        if (query["client_id"] != data.clientId || redirectUri == null || !isLoopback(redirectUri)) {
            return exchange.respond(400, page("Sign-in refused", "<p>Unknown client or redirect URI.</p>"), HTML)
        }
        val back = { answer: Map<String, String?> ->
            exchange.redirect(redirectUri + "?" + (answer + ("state" to query["state"])).entries
                .filter { it.value != null }.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" })
        }
        val challenge = query["code_challenge"]
        if (query["response_type"] != "code" || query["code_challenge_method"] != "S256" || challenge.isNullOrEmpty()) {
            return back(mapOf("error" to "invalid_request"))
        }
        if (query.containsKey("cancel")) return back(mapOf("error" to "access_denied"))
        // The account named by login_hint is signed in with no credential asked, although under
        // OpenID Connect login_hint is only a hint and the provider still authenticates the user.
        // A missing or unknown hint shows the picker page, whose buttons post the hint back here.
        val account = data.account(query["login_hint"]) ?: return exchange.respond(200, signInPage(query), HTML)
        val code = randomValue()
        codes[code] = Grant(account, data.clientId, redirectUri, challenge, query["nonce"], Instant.now().plusSeconds(CODE_SECONDS))
        back(mapOf("code" to code))
    }

    private fun token(exchange: HttpExchange) {
        val form = parameters(exchange.requestBody.readAllBytes().decodeToString())
        if (exchange.requestMethod != "POST") return exchange.respond(405, """{"error":"invalid_request"}""")
        if (form["client_id"] != data.clientId) return oauthError(exchange, 401, "invalid_client")
        when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = form["code"]?.let(codes::remove)
                val verifier = form["code_verifier"].orEmpty()
                if (grant == null || grant.expiresAt < Instant.now() || grant.redirectUri != form["redirect_uri"] ||
                    base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) != grant.challenge
                ) {
                    return oauthError(exchange, 400, "invalid_grant")
                }
                exchange.respond(200, gson.toJson(tokens(grant.account, grant.nonce)))
            }
            "refresh_token" -> {
                // Each refresh token is used once: the answer carries its successor.
                val account = form["refresh_token"]?.let(refreshTokens::remove)?.let(data::accountById)
                    ?: return oauthError(exchange, 400, "invalid_grant")
                exchange.respond(200, gson.toJson(tokens(account, nonce = null)))
            }
            else -> oauthError(exchange, 400, "unsupported_grant_type")
        }
    }

    private fun tokens(account: StubData.Account, nonce: String?): Map<String, Any> {
        val now = Instant.now().epochSecond
        val expires = now + data.accessTokenSeconds
        val issuer = accountUrl.resolve("keycloak/realms/${data.realm}").toString()
        // Refresh tokens are opaque random values mapped to the account id in memory only, so none
        // of them survives a restart.
        val refresh = randomValue().also { refreshTokens[it] = account.id }
        val idClaims = mutableMapOf<String, Any>(
            "iss" to issuer, "aud" to data.clientId, "sub" to account.id, "iat" to now, "exp" to expires,
            "preferred_username" to account.username,
        )
        account.email?.let { idClaims["email"] = it }
        nonce?.let { idClaims["nonce"] = it }
        return buildMap {
            put("token_type", "Bearer")
            put("access_token", jwt(mapOf("iss" to issuer, "sub" to account.id, "iat" to now, "exp" to expires, "typ" to "Bearer")))
            put("expires_in", data.accessTokenSeconds)
            put("refresh_token", refresh)
            put("id_token", jwt(idClaims))
        }
    }

    /** The balance of the account the bearer access token names; 401 without a valid one. */
    private fun balance(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = token?.let(::verifiedSubject)?.let(data::accountById)
            ?: return exchange.respond(401, """{"error":"invalid_token"}""")
        val subscription = account.subscription
        val left = subscription?.let { (it.credits - it.used).coerceAtLeast(0.0) }
        val ends = subscription?.let { startedAt.plusSeconds(it.days * DAY_SECONDS).toEpochMilli() }
        val answer = mapOf(
            "currentSubscription" to subscription?.let {
                mapOf("status" to it.status, "planId" to it.planId, "expireTs" to ends, "billingPeriodEndTs" to ends)
            },
            "subscriptionBalanceDisplayText" to left?.let { "%.2f of %.2f credits left".format(it, subscription.credits) },
            "subscriptionBalancePercent" to left?.let { if (subscription.credits > 0) it / subscription.credits * 100 else 0.0 },
            "flexBalanceDisplayText" to account.flexCredits?.let { "%.2f flex credits".format(it) },
            "flexBalance" to account.flexCredits,
        )
        exchange.respond(200, gson.toJson(answer))
    }

    private fun jwt(claims: Map<String, Any>): String {
        val body = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64Url(gson.toJson(claims).toByteArray())
        return body + "." + base64Url(sign(body))
    }

    /** The subject of a token this server signed and that has not expired, or null. */
    private fun verifiedSubject(token: String): String? {
        val body = token.substringBeforeLast('.')
        val signature = runCatching { Base64.getUrlDecoder().decode(token.substringAfterLast('.')) }.getOrNull() ?: return null
        if (!MessageDigest.isEqual(sign(body), signature)) return null
        val claims = runCatching {
            gson.fromJson(Base64.getUrlDecoder().decode(body.substringAfter('.')).decodeToString(), JsonObject::class.java)
        }.getOrNull() ?: return null
        if ((claims.get("exp")?.asLong ?: 0) < Instant.now().epochSecond) return null
        return claims.get("sub")?.asString
    }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun oauthError(exchange: HttpExchange, status: Int, error: String) =
        exchange.respond(status, gson.toJson(mapOf("error" to error)))

    private fun isLoopback(uri: String): Boolean = runCatching {
        val parsed = URI(uri)
        parsed.scheme == "http" && InetAddress.getByName(parsed.host).isLoopbackAddress
    }.getOrDefault(false)

    private fun randomValue(): String = base64Url(ByteArray(24).also(random::nextBytes))

    private fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun signInPage(query: Map<String, String>): String {
        val hidden = query.filterKeys { it != "login_hint" }.entries.joinToString("") { (name, value) ->
            """<input type="hidden" name="${escape(name)}" value="${escape(value)}">"""
        }
        val buttons = data.accounts.joinToString("") { """<button name="login_hint" value="${escape(it.username)}">${escape(it.username)}</button> """ }
        return page("Sign in", """<form method="post">$hidden<p>Sign in as: $buttons</p><p><button name="cancel" value="1">Cancel</button></p></form>""")
    }

    private fun page(title: String, body: String) =
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1>$body</body></html>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

    private companion object {
        const val HTML = "text/html; charset=utf-8"
        const val CODE_SECONDS = 60L
        const val DAY_SECONDS = 86_400L
    }
}
