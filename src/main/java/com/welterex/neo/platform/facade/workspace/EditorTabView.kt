/*
 * Pairs a tab's Swing component with the actions shown for it.
 */
package com.welterex.neo.platform.facade.workspace

import javax.swing.JComponent

data class EditorTabView(
    val component: JComponent,
    val actions: List<UiAction>,
)
