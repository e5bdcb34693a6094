/*
 * Keeps one offline login token in the credential store, checks it against a day that never moves
 * backward, and renews it through the fetch function. start launches coroutines that re-check the
 * kept token at startup, when the app becomes active and at each new UTC day, and that renew it on
 * sign-in, on renewWhen signals and daily while signed in. One mutex guards the stored entry, the
 * status and userChanges. renew fetches outside that lock and drops its result if a paste or
 * remove happened meanwhile.
 */
package com.welterex.neo.account.core.offline

import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.platform.facade.credentials.CredentialKey
import com.welterex.neo.platform.facade.credentials.CredentialStore
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.HexFormat
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.toJavaInstant
import kotlin.time.toKotlinInstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mu.KotlinLogging

internal class StoredOfflineTokenManager(
    keys: Map<Int, ByteArray>,
    installationId: String,
    private val buildDate: LocalDate,
    private val credentials: CredentialStore,
    namespace: String,
    private val fetch: suspend () -> String?,
    private val clock: Clock,
) : OfflineTokenManager {
    private val verifier = OfflineTokenVerifier(keys, installationId)
    /**
     * The newest key version signs day marks; without any key no mark is signed or trusted, and
     * every token is refused by the verifier.
     */
    private val keyVersion = keys.keys.maxOrNull()
    private val key = keyVersion?.let(keys::getValue)
    private val storedKey = CredentialKey(namespace, STORED_NAME)
    private val mutex = Mutex()
    private val mutableStatus = MutableStateFlow<OfflineTokenStatus>(OfflineTokenStatus.None)
    /**
     * Counts paste and remove calls so renew can tell that the user changed the token during a
     * fetch.
     */
    private var userChanges = 0

    override val status: StateFlow<OfflineTokenStatus> = mutableStatus.asStateFlow()

    override val machineCode: String get() = verifier.machineCode

    fun start(
        session: StateFlow<SessionStatus>,
        renewWhen: Flow<Unit>,
        applicationActive: StateFlow<Boolean>,
        scope: CoroutineScope,
    ) {
        scope.launch {
            // Re-checking first means sign-in renewal sees the kept token's real status; an
            // already signed-in StateFlow then triggers renewal at once.
            logged("checking the kept offline token", ReverifyAction(this@StoredOfflineTokenManager)::invoke)
            session.filterIsInstance<SessionStatus.SignedIn>().collect(SignedInCollector(this@StoredOfflineTokenManager))
        }
        // A subscription change may change what the token grants, so it is renewed at once.
        scope.launch { RenewWhenAction(renewWhen, this@StoredOfflineTokenManager)() }
        scope.launch { applicationActive.collect(BooleanFilterCollector(ActivatedCollector(this@StoredOfflineTokenManager))) }
        scope.launch {
            while (true) {
                // Sleeps until the next UTC midnight, e.g. 30 minutes when it is 23:30 UTC.
                delay(untilNextDay())
                logged("checking the offline token at a new day") { storedOfflineTokenManagerStart41(this@StoredOfflineTokenManager) }
                if (session.value is SessionStatus.SignedIn) {
                    logged("fetching the offline token at a new day") { storedOfflineTokenManagerStart42(this@StoredOfflineTokenManager) }
                }
            }
        }
    }

    override suspend fun paste(text: String): OfflineTokenStatus =
        mutex.withLock {
            // NonCancellable lets the counter bump and the store write finish together even if the
            // caller is cancelled.
            withContext(NonCancellable) {
                userChanges += 1
                keepIfValid(text)
            }
        }

    override suspend fun remove() =
        mutex.withLock {
            withContext(NonCancellable) {
                userChanges += 1
                val kept = kept()
                // Keeps the day mark, so the floor day survives removal; write only deletes the
                // whole entry when both parts are null.
                write(null, kept.mark)
                mutableStatus.value = OfflineTokenStatus.None
            }
        }

    internal suspend fun reverify() =
        mutex.withLock {
            val token = kept().token
            // A token that verify cannot read at all counts as None.
            val checked = if (token == null) OfflineTokenStatus.None else verifier.verify(token, floorDay()) ?: OfflineTokenStatus.None
            mutableStatus.value = checked
        }

    internal suspend fun renewIfNeeded() {
        if (status.value.needsRenewal()) renew()
    }

    internal suspend fun renew() {
        // Snapshot of userChanges; fetch runs without the lock so a slow network does not block
        // paste or remove.
        val applied = mutex.withLock { userChanges }
        val token = fetch() ?: return
        mutex.withLock {
            if (userChanges == applied) keepIfValid(token)
        }
    }

    private suspend fun keepIfValid(token: String): OfflineTokenStatus {
        val checked = verifier.verify(token, floorDay())
        // A token that is not valid never replaces the kept one and leaves status unchanged, but
        // its status still goes back to paste.
        if (checked !is OfflineTokenStatus.Valid) return checked
        val kept = kept()
        write(token, kept.mark)
        mutableStatus.value = checked
        return checked
    }

    // Day the token is checked against: never before today, the build date or the latest signed day seen.
    private suspend fun floorDay(): Long {
        val kept = kept()
        val seen = kept.mark?.let(::latestSeenDay)
        val floor = maxOf(today().toEpochDay(), buildDate.toEpochDay(), seen ?: Long.MIN_VALUE)
        // Rewrites the mark when it is missing, untrusted or behind. With today 100, build day 90
        // and seen day 120, floor is 120 and nothing is written. If the clock later reads 130, the
        // mark becomes 130.
        if ((seen == null || seen < floor) && key != null) write(kept.token, "$keyVersion:$floor:${signatureOf(floor)}")
        return floor
    }

    // The stored entry holds the token on the first line and the signed day mark on the second.
    private suspend fun kept(): Kept {
        // A missing entry and empty lines both yield null fields.
        val lines = credentials.read(storedKey)?.split(ENTRY_SEPARATOR)
        return Kept(
            token = lines?.getOrNull(0)?.takeIf { it.isNotEmpty() },
            mark = lines?.getOrNull(1)?.takeIf { it.isNotEmpty() },
        )
    }

    private suspend fun write(token: String?, mark: String?) {
        if (token == null && mark == null) {
            credentials.remove(storedKey)
        } else {
            credentials.write(storedKey, "${token.orEmpty()}$ENTRY_SEPARATOR${mark.orEmpty()}")
        }
    }

    private fun latestSeenDay(mark: String): Long? {
        key ?: return null
        val parts = mark.split(":")
        if (parts.size != LATEST_DAY_MARK_PARTS) return null
        val (version, rawDay, rawSignature) = parts
        val day = rawDay.toLongOrNull() ?: return null
        // Only a mark signed with the current key version counts, so older marks read as unseen
        // and get rewritten; isEqual compares in constant time.
        val trusted = version == keyVersion.toString() &&
            MessageDigest.isEqual(signatureOf(day).toByteArray(), rawSignature.toByteArray())
        return day.takeIf { trusted }
    }

    private fun signatureOf(day: Long): String =
        HexFormat.of().formatHex(
            OfflineTokenVerifier.hmac(checkNotNull(key), "agent-community-login-token:$keyVersion:$LATEST_DAY_MARK_TAG:$day")
        )

    private fun OfflineTokenStatus.needsRenewal(): Boolean =
        this !is OfflineTokenStatus.Valid || !expiresOn.isAfter(today().plusDays(RENEW_DAYS_BEFORE_EXPIRY))

    private fun today(): LocalDate =
        LocalDate.ofInstant(clock.now().toJavaInstant(), ZoneOffset.UTC)

    private fun untilNextDay(): Duration =
        today().plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toKotlinInstant() - clock.now()

    /**
     * Cancellation is rethrown so the launched loops stop, while other failures are only logged
     * and the collectors keep running.
     */
    internal suspend fun logged(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.warn(error) { "Account work failed: $what" }
        }
    }

    private class Kept(val token: String?, val mark: String?)

    private companion object {
        const val STORED_NAME = "offline-token"
        const val ENTRY_SEPARATOR = "\n"
        const val LATEST_DAY_MARK_PARTS = 3
        const val LATEST_DAY_MARK_TAG = "high-water"
        const val RENEW_DAYS_BEFORE_EXPIRY = 3L
    }
}

/*
 * Declares a file-private logger that KotlinLogging names after this file.
 */
private val logger = KotlinLogging.logger {}
