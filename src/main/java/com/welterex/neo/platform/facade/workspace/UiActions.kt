package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The default [UiAction.isBusy]: never busy. */
internal val NotBusy: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
