// Stand-in for the IDE platform's UI scaling: the host draws at scale 1.
package com.intellij.ui.scale

object JBUIScale {
    @JvmStatic
    fun scale(value: Int): Int = value

    @JvmStatic
    fun scale(value: Float): Float = value
}
