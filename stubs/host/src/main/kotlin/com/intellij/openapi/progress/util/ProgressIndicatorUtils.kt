// Stand-in for the IDE platform's progress helpers: waits for a future.
package com.intellij.openapi.progress.util

import java.util.concurrent.Future

object ProgressIndicatorUtils {
    @JvmStatic
    fun awaitWithCheckCanceled(future: Future<*>) {
        future.get()
    }
}
