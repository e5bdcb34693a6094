package com.welterex.neo.frontend.account.application

import com.welterex.neo.account.ConnectivityStatus

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** No-account stand-in: connectivity stays in its checking state. */
val unavailableConnectivity: StateFlow<ConnectivityStatus> =
        MutableStateFlow<ConnectivityStatus>(ConnectivityStatus.Checking).asStateFlow()
