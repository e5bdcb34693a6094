/*
 * Context given to an ApplicationPlugin at start, grouping lifetime, facade and UI access; publish
 * stays abstract here, and ReadyApplicationContext forwards it to its services.
 */
package com.welterex.neo.platform.facade.application

import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.workspace.Lifetime

public interface ApplicationContext {
    public val lifetime: Lifetime

    public val facade: PlatformFacade

    public val ui: ApplicationUi

    /** Exposes an application-level service to consumers under [type]. */
    public fun <T : Any> publish(type: Class<T>, instance: T)
}
