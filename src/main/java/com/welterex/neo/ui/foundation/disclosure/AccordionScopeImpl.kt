/*
 * Collects registered tabs into an ordered list, keeping only the first entry for each key.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.runtime.Composable

/** AccordionScope 的实现：按 key 去重注册，已有同 key 时忽略新注册。 */
internal class AccordionScopeImpl<K> : AccordionScope<K> {
    val tabs = mutableListOf<AccordionEntry<K>>()
    override fun tab(
        key: K,
        visible: Boolean,
        content: @Composable (tabVisible: Boolean, onDismiss: () -> Unit) -> Unit,
    ) {
        // A repeated key is dropped, so the earlier registration's visibility and content win; the
        // check scans the whole list.
        if (tabs.none { it.key == key }) tabs.add(AccordionEntry(key, visible, content))
    }
}
