// Stand-in for the IDE platform's look-and-feel listener, told when the UI theme changes.
package com.intellij.ide.ui

import com.intellij.util.messages.Topic

class LafManager

fun interface LafManagerListener {
    fun lookAndFeelChanged(source: LafManager)

    companion object {
        @JvmField
        val TOPIC = Topic("look and feel", LafManagerListener::class.java)
    }
}
