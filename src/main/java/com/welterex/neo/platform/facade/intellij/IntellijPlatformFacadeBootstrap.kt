/*
 * Builds the IntelliJ facade with a new activity tracker bound to the given scope, so the
 * tracker's subscription lives as long as that scope.
 */
package com.welterex.neo.platform.facade.intellij

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.PlatformFacadeBootstrap

import kotlinx.coroutines.CoroutineScope

class IntellijPlatformFacadeBootstrap(
    private val scope: CoroutineScope,
) : PlatformFacadeBootstrap {
    override fun create(): PlatformFacade =
        IntellijPlatformFacade(IntellijApplicationActivityTracker(scope))
}
