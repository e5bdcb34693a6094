// Stand-in for the IDE platform's action helpers: the presentation key that shows an action's text in a toolbar.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.util.Key

object ActionUtil {
    @JvmField
    val SHOW_TEXT_IN_TOOLBAR: Key<Boolean> = Key.create("SHOW_TEXT_IN_TOOLBAR")
}
