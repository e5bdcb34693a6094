/*
 * Three fixed reasons; ordinal values follow the declaration order below.
 */
package com.welterex.neo.frontend.account.presentation.state

/**
 * Why the login screen is showing: the session expired, or a sign-in timed out or failed.
 */
enum class SignedOutNotice {
    SESSION_EXPIRED,
    SIGN_IN_TIMED_OUT,
    SIGN_IN_FAILED,
}
