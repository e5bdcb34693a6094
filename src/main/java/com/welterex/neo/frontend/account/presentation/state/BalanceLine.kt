package com.welterex.neo.frontend.account.presentation.state

/** One balance row of the account screen: the server's display text, shown as it is. */
data class BalanceLine(val text: String)
