/*
 * Who the onboarding is for: an offline token, or an account user with an optional account id.
 */
package com.welterex.neo.frontend.onboarding.domain.model

import com.welterex.neo.account.AccountId
import com.welterex.neo.account.AccountUser

public sealed interface Identity {
    public data object OfflineToken : Identity

    public data class Account(
        val user: AccountUser,
        val id: AccountId?,
    ) : Identity
}
