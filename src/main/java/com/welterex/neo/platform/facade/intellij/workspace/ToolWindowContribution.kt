package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.UiAction
import javax.swing.JComponent

/** What a tool window declares about itself: its actions and a factory for its content. */
class ToolWindowContribution(
    /** Actions of the tool window. */
    val actions: List<UiAction>,
    val content: () -> JComponent,
)
