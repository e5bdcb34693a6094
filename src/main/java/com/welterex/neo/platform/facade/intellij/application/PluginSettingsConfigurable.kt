/*
 * Builds the plugin's settings page and makes sure the runtime has started before its options are
 * read.
 */
package com.welterex.neo.platform.facade.intellij.application

import com.intellij.openapi.components.service
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.application

class PluginSettingsConfigurable : BoundConfigurable("Acme Assistant") {
    override fun createPanel(): DialogPanel {
        // Headless runs get an empty page without starting anything.
        if (application.isHeadlessEnvironment) {
            return panel {}
        }
        val bootstrap = service<ApplicationBootstrap>()
        // Show an empty page if the user cancels the start-up wait
        if (!bootstrap.isStarted() && !waitForStart(bootstrap)) {
            return panel {}
        }
        return settingsPanel(bootstrap.settingsOptions())
    }

    private fun waitForStart(bootstrap: ApplicationBootstrap): Boolean {
        // Start-up runs on a pooled thread while a cancellable modal progress dialog waits on it.
        // The call returns false when the wait is cancelled.
        val start = application.executeOnPooledThread { bootstrap.ensureStarted() }
        return ProgressManager.getInstance().runProcessWithProgressSynchronously(
            { ProgressIndicatorUtils.awaitWithCheckCanceled(start) },
            "Starting Acme Assistant",
            true,
            null,
        )
    }
}
