/*
 * Starting sign-in gives either Started with a login URI, or NotStarted, which carries no data.
 */
package com.welterex.neo.account

import java.net.URI

sealed interface SignInStart {
    data class Started(val loginUrl: URI) : SignInStart
    data object NotStarted : SignInStart
}
