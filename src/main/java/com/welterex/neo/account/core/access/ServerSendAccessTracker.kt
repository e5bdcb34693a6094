/*
 * Merges the connectivity, session and offline token states into one send access status that stays
 * current. combine re-evaluates accessOf whenever any of the three flows emits. stateIn with
 * Eagerly starts collecting in the given scope as soon as the object is built, so the status is
 * kept up to date even before anyone reads it.
 */
package com.welterex.neo.account.core.access

import com.welterex.neo.account.ConnectivityStatus
import com.welterex.neo.account.ConnectivityTracker
import com.welterex.neo.account.OfflineTokenRejection
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.account.SendBlockReason
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.SignedOutPolicy
import com.welterex.neo.account.requiresSignIn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** Decides whether sending is allowed from the connectivity, session and offline token states. */
internal class ServerSendAccessTracker(
  connectivity: ConnectivityTracker,
  session: StateFlow<SessionStatus>,
  tokens: StateFlow<OfflineTokenStatus>,
  private val signedOutPolicy: SignedOutPolicy,
  scope: CoroutineScope,
) : SendAccessTracker {
  /**
   * The initial value runs the same rule on the three current values, so status gives the right
   * answer from the start instead of a placeholder.
   */
  override val status: StateFlow<SendAccessStatus> =
    combine(connectivity.status, session, tokens, ::accessOf).stateIn(
      scope,
      SharingStarted.Eagerly,
      accessOf(connectivity.status.value, session.value, tokens.value),
    )

  /**
   * A valid offline token always allows. Otherwise a required sign-in blocks, being online allows,
   * and while offline the block names why.
   */
  private fun accessOf(
    connectivity: ConnectivityStatus,
    session: SessionStatus,
    token: OfflineTokenStatus,
  ): SendAccessStatus =
    when {
      // The order of these branches is the rule: the first match wins. For example, offline and
      // signed out with an expired token gives OFFLINE_TOKEN_EXPIRED, not SIGNED_OUT, as long as
      // the policy does not require sign-in.
      token is OfflineTokenStatus.Valid -> SendAccessStatus.Allowed
      signedOutPolicy.requiresSignIn(session) -> SendAccessStatus.Blocked(SendBlockReason.SIGN_IN_REQUIRED)
      connectivity == ConnectivityStatus.Online -> SendAccessStatus.Allowed
      token == OfflineTokenStatus.Rejected(OfflineTokenRejection.EXPIRED) ->
        SendAccessStatus.Blocked(SendBlockReason.OFFLINE_TOKEN_EXPIRED)
      // Reached only when offline, with no valid token and no expiry rejection. A signed-in
      // session falls through to OFFLINE_MODE_REQUIRED.
      session !is SessionStatus.SignedIn -> SendAccessStatus.Blocked(SendBlockReason.SIGNED_OUT)
      else -> SendAccessStatus.Blocked(SendBlockReason.OFFLINE_MODE_REQUIRED)
    }
}
