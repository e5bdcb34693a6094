/*
 * Opens URLs in the browser for one project, either directly or after a modal yes/no warning
 * dialog. The dialog's title, message and button labels come from the supplied LinkConfirmation,
 * with the URL shown below the message. Only the confirmed path is deferred; the other two call
 * BrowserUtil.browse straight from the calling thread.
 */
package com.welterex.neo.platform.facade.intellij.browser

import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.platform.facade.browser.LinkConfirmation
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.util.getApplication

/**
 * [BrowserPort] backed by [BrowserUtil] and a modal confirmation dialog, both scoped to [project].
 */
internal class IntellijBrowserPort(private val project: Project) : BrowserPort {

    override fun open(url: String, confirmation: LinkConfirmation) {
        // Deferred to the UI thread for the modal dialog, so open returns before the user has
        // answered.
        getApplication().invokeLater {
            val proceed = MessageDialogBuilder
                .yesNo(confirmation.title(), "${confirmation.message()}\n\n$url")
                .asWarning()
                .yesText(confirmation.open())
                .noText(confirmation.cancel())
                .ask(project)
            if (proceed) {
                BrowserUtil.browse(url, project)
            }
        }
    }

    override fun openWithoutConfirmation(url: String) {
        BrowserUtil.browse(url, project)
    }

    override fun openInSystemBrowser(url: String) {
        openWithoutConfirmation(url)
    }
}
