/*
 * Factory contract whose single create call yields the PlatformFacade instance.
 */
package com.welterex.neo.platform.facade

/**
 * Creates the [PlatformFacade] instance.
 */
public interface PlatformFacadeBootstrap {
    public fun create(): PlatformFacade
}
