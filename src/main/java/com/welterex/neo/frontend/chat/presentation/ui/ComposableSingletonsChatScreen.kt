/*
 * Supplies ChatScreen with shared composables that draw nothing. Some take a ChangesTabScope or
 * ChangedFileScope receiver, and the rest take no receiver. Each val holds a single instance for
 * as long as the object lives.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChangedFileScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChangesTabScope

/** Empty slot content used by ChatScreen. Zero capture. */
internal object ComposableSingletonsChatScreen {
    /**
     * The receiver only lets the lambda fit a scoped slot, and the body never reads it.
     */
    val firstChangesTabContent: @Composable ChangesTabScope.() -> Unit = {}
    val firstChangedFileContent: @Composable ChangedFileScope.() -> Unit = {}
    /**
     * These numbered empty slots are interchangeable, so any of them fits any unscoped slot.
     */
    val firstEmptySlot: @Composable () -> Unit = {}
    val secondEmptySlot: @Composable () -> Unit = {}
    val thirdEmptySlot: @Composable () -> Unit = {}
    val fourthEmptySlot: @Composable () -> Unit = {}
    val fifthEmptySlot: @Composable () -> Unit = {}
    val secondChangesTabContent: @Composable ChangesTabScope.() -> Unit = {}
    val secondChangedFileContent: @Composable ChangedFileScope.() -> Unit = {}
    val sixthEmptySlot: @Composable () -> Unit = {}
}
