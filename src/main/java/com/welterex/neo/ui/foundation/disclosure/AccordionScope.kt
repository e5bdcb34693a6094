/*
 * Declares the call a host uses to register keyed tabs, each with a visibility flag and composable
 * content.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.runtime.Composable

/** Accordion 的作用域：宿主在这里注册各 tab。 */
interface AccordionScope<K> {
    fun tab(
        key: K,
        visible: Boolean = true,
        content: @Composable (tabVisible: Boolean, onDismiss: () -> Unit) -> Unit,
    )
}
