/*
 * Looks up the application-level OfflineTokenManager, blocks the calling thread until its
 * suspending paste call returns, and fails unless the resulting status is Valid.
 */
package com.welterex.neo.platform.facade.intellij.testhook

import com.welterex.neo.account.OfflineTokenManager
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.platform.facade.intellij.PlatformFacadeService
import com.intellij.openapi.progress.runBlockingCancellable
import org.jetbrains.annotations.TestOnly

/**
 * Test-only bridge that pastes an offline token into the running test IDE.
 */
@TestOnly
object OfflineTokenTestHook {
    @JvmStatic
    fun pasteOfflineToken(token: String) {
        val manager = PlatformFacadeService.applicationServices()
            .get(OfflineTokenManager::class.java)
        val status = runBlockingCancellable {
            manager.paste(token)
        }
        // check throws IllegalStateException with the actual status in its message, so a rejected
        // token fails the test instead of passing silently.
        check(status is OfflineTokenStatus.Valid) {
            "The test IDE rejected the offline token: $status"
        }
    }
}
