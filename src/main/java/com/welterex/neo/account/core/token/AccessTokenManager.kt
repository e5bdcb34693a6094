/*
 * Keeps a bearer access token fresh for outgoing GET requests and renews it from the stored
 * refresh token through the token endpoint. The public calls take the shared mutex and then go
 * through validAccessToken or renewAfterRejection, both of which end in renew. renew saves the new
 * pair to the store, and endExpired may wipe the store, so the store is the state they all share.
 * Both locking paths in get release the lock before any network exchange, so other callers can
 * renew the token in between.
 */
package com.welterex.neo.account.core.token

import com.welterex.neo.account.AccountTokens
import com.welterex.neo.account.core.oauth.TokenEndpointClient
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.http.HttpAnswer
import com.welterex.neo.http.ProxiedHttpClient
import com.welterex.neo.http.bearerAuthorization
import java.net.URI
import java.net.http.HttpRequest
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Дает актуальный access-токен для запросов и сам продлевает его по refresh-токену у token endpoint,
 * когда сохраненный не подходит. [current] отдает действующий access-токен, а [currentTokens] —
 * действующие access- и refresh-токены. Продление идет под неотменяемым контекстом, так что новая пара
 * сохраняется и при отмене вызывающего. [get] выполняет GET-запрос с токеном и при отказе 401 один раз
 * повторяет его с продленным токеном. [clear] стирает токены под тем же неотменяемым контекстом.
 *
 * Чтение, продление и очистка токенов идут под одним mutex: при нескольких параллельных вызовах
 * продлевает пару только первый, а остальные читают уже обновленный токен.
 *
 * Если token endpoint отклоняет refresh-токен как истекшую сессию, вызывается [expire]; когда он
 * возвращает true, хранилище очищается. Прочие сбои прокидываются как есть.
 */
internal class AccessTokenManager(
    private val stored: SessionTokenStore,
    private val tokenEndpoint: TokenEndpointClient,
    private val client: ProxiedHttpClient,
    private val clock: Clock,
    private val signedIn: () -> Boolean,
    private val expire: () -> Boolean,
) {
    /**
     * Mutex is not reentrant, so code that runs under it must not call current, currentTokens or
     * clear, or it will deadlock.
     */
    private val mutex = Mutex()

    /**
     * Выполняет GET-запрос к [uri] с сохраненным access-токеном. Если сервер отвечает 401, токен
     * продлевается и запрос повторяется ровно один раз. Возвращает null, когда действительного токена
     * нет (пользователь вышел или сессия истекла). Повторный отказ 401 бросает [FailureException] с
     * [AccountFailures.RequestRefused]. Сбои транспорта прокидываются из [ProxiedHttpClient.exchange].
     */
    suspend fun get(uri: URI): HttpAnswer? {
        val token = current() ?: return null

        val answer = client.exchange(request(uri, token))
        if (!isRejection(answer)) {
            return answer
        }

        // The lock was released during the first exchange, so the token may already have been
        // replaced; the token sent here is passed in so the two can be compared.
        val renewed = renewAfterRejection(token) ?: return null

        // A null result from the renewal means the user signed out or the session expired, and it
        // reaches the caller as null rather than as an exception.
        val retried = client.exchange(request(uri, renewed))
        if (isRejection(retried)) {
            throw FailureException(AccountFailures.RequestRefused("${uri.path} refused a renewed access token"))
        }

        return retried
    }

    /**
     * Возвращает действительный access-токен, продлевая сохраненный по refresh-токену, когда тот не
     * подходит. Возвращает null, когда пользователь вышел, refresh-токена нет или token endpoint
     * отклонил его как истекшую сессию.
     */
    suspend fun current(): String? =
        mutex.withLock {
            validAccessToken()
        }

    /**
     * Возвращает действительные access- и refresh-токены, при необходимости продлевая access-токен.
     * Возвращает null, когда пользователь вышел или одного из токенов нет.
     */
    suspend fun currentTokens(): AccountTokens? =
        mutex.withLock {
            val accessToken = validAccessToken() ?: return@withLock null
            // The refresh token is read after any renewal in validAccessToken, so it comes from
            // the store as renew left it.
            val refreshToken = stored.refreshToken() ?: return@withLock null

            AccountTokens(accessToken = accessToken, refreshToken = refreshToken)
        }

    private suspend fun validAccessToken(): String? {
        if (!signedIn()) {
            return null
        }

        val token = stored.accessToken()
        // If the token expires at now+45s, 45s > 30s, so it is reused. At now+30s, 30 > 30 is
        // false, so it is renewed. An already expired token gives a negative difference and is
        // also renewed.
        if (token != null && token.expiresAt - clock.now() > RENEW_BEFORE_EXPIRY) {
            return token.value
        }

        return renew()
    }

    /**
     * Стирает хранилище под общим mutex внутри неотменяемого контекста.
     */
    suspend fun clear() =
        mutex.withLock {
            // The wipe runs to completion even if the calling coroutine is cancelled while it
            // holds the lock.
            withContext(NonCancellable) {
                stored.clear()
            }
        }

    /**
     * После отказа по [rejected] находит действительный токен под общим mutex. Если сохраненный токен
     * уже отличается от отклоненного, его продлил другой вызов, и он возвращается как есть; иначе токен
     * продлевается. Возвращает null, когда пользователь вышел или продление не удалось из-за истекшей
     * сессии.
     */
    private suspend fun renewAfterRejection(rejected: String): String? =
        mutex.withLock {
            if (!signedIn()) {
                return@withLock null
            }

            // If token "A" was rejected and the store now holds "B", then "B" is returned without
            // contacting the endpoint. If the store still holds "A" or has no token, renew is
            // called.
            stored.accessToken()?.value?.takeIf { it != rejected } ?: renew()
        }

    /** Выполняет продление под контекстом [NonCancellable], чтобы новая пара была сохранена. */
    private suspend fun renew(): String? =
        withContext(NonCancellable) {
            // A missing refresh token is handled like an expired session: expire is consulted and
            // no token is returned.
            val rejectedRefreshToken = stored.refreshToken() ?: run {
                endExpired()
                return@withContext null
            }

            val tokens = try {
                tokenEndpoint.renew(rejectedRefreshToken)
            } catch (refused: FailureException) {
                // Сессию завершает только SessionExpired; прочие отказы прокидываются дальше.
                if (refused.failure !is AccountFailures.SessionExpired) {
                    throw refused
                }

                endExpired()
                return@withContext null
            }
            // The pair is saved only after a successful renewal. A rethrown failure leaves the
            // stored tokens unchanged.
            stored.saveTokens(tokens)

            tokens.accessToken
        }

    /**
     * Сообщает об истекшей сессии через [expire] и стирает хранилище, если тот вернул true.
     */
    private suspend fun endExpired() {
        // When expire returns false the stored tokens are kept, but the caller of renew still gets
        // null.
        if (expire()) {
            stored.clear()
        }
    }

    /**
     * The same builder is used for the first attempt and for the retry, and only the token differs
     * between them.
     */
    private fun request(uri: URI, token: String): HttpRequest =
        client.request(uri)
            .header("Authorization", bearerAuthorization(token))
            .GET()
            .build()

    /**
     * Отказ по учетным данным: полученный ответ со статусом 401.
     */
    private fun isRejection(answer: HttpAnswer): Boolean =
        answer is HttpAnswer.Received && answer.statusCode == 401

    private companion object {
        /** Токен продлевается, если до его истечения остается не больше этого запаса. */
        val RENEW_BEFORE_EXPIRY = 30.toDuration(DurationUnit.SECONDS)
    }
}
