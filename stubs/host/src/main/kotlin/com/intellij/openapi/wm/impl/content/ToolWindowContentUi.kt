// Stand-in for the IDE platform's tool-window header: the client property that keeps its toolbar shown.
package com.intellij.openapi.wm.impl.content

object ToolWindowContentUi {
    const val DONT_HIDE_TOOLBAR_IN_HEADER = "DontHideToolbarInHeader"
}
