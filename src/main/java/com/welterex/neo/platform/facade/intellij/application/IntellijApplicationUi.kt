/*
 * Gathers the settings options that plugins contribute, so the settings page can read them later.
 */
package com.welterex.neo.platform.facade.intellij.application

import com.welterex.neo.platform.facade.application.ApplicationUi
import com.welterex.neo.platform.facade.application.SettingsOption
import java.util.concurrent.atomic.AtomicReference

class IntellijApplicationUi : ApplicationUi {
    private val settingsOptions = AtomicReference<List<SettingsOption>>(emptyList())
    override fun settingsPage(options: List<SettingsOption>) {
        // Appends atomically, so calls from several threads all keep their entries. For example,
        // options [a] then [b, c] give [a, b, c].
        settingsOptions.updateAndGet { it + options }
    }

    fun settingsOptions(): List<SettingsOption> = settingsOptions.get()
}
