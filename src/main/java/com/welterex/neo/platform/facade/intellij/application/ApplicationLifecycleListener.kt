/*
 * Begins application start-up when the IDE frame is created, on a Default-dispatcher coroutine, so
 * the frame is not held up.
 */
package com.welterex.neo.platform.facade.intellij.application

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.components.service
import com.intellij.util.application

class ApplicationLifecycleListener : AppLifecycleListener {
    override fun appFrameCreated(commandLineArgs: List<String>) {
        application.service<ApplicationBootstrap>().startInBackground()
    }
}
