package com.welterex.neo.platform.facade.application

/**
 * Extension point for plugin modules that contribute to the application.
 *
 * Each plugin receives an [ApplicationContext] on start, then a [ReadyApplicationContext]
 * once the application is ready and on stop.
 */
public interface ApplicationPlugin {
    /**
     * Called when the application starts.
     */
    public fun onStartApplication(ctx: ApplicationContext)

    /**
     * Called once the application start has completed.
     */
    public fun onApplicationReady(ctx: ReadyApplicationContext) {}

    /**
     * Called when the application stops.
     */
    public fun onStopApplication(ctx: ReadyApplicationContext) {}
}
