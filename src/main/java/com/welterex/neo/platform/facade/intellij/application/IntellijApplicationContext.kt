/*
 * Plain holder that bundles the lifetime, platform facade, UI and services into the
 * ReadyApplicationContext given to plugins. ApplicationBootstrap builds it lazily from its own
 * registry and UI.
 */
package com.welterex.neo.platform.facade.intellij.application

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.platform.facade.application.ApplicationUi
import com.welterex.neo.platform.facade.application.ReadyApplicationContext
import com.welterex.neo.platform.facade.workspace.Lifetime

internal class IntellijApplicationContext(
    override val lifetime: Lifetime,
    override val facade: PlatformFacade,
    override val ui: ApplicationUi,
    override val services: ApplicationServices,
) : ReadyApplicationContext
