/*
 * Returns true from the composition where the key list changes until one frame later, and false
 * otherwise, including on first composition.
 */
package com.welterex.neo.frontend.history.presentation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import kotlinx.collections.immutable.ImmutableList

@Composable
fun rememberChatKeysChanged(keys: ImmutableList<String>): Boolean {
    val settledKeys = remember { mutableStateOf(keys) }
    LaunchedEffect(keys) {
        // Waiting one frame keeps the change visible for at least that frame; a newer key list
        // restarts the effect first.
        withFrameNanos {}
        settledKeys.value = keys
    }
    return keys != settledKeys.value
}
