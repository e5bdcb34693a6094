/*
 * Holds the capability flags and native config domains a backend advertises, with overloaded
 * supports checks chosen by argument type. The flag set is private, so callers can test flags only
 * through supports.
 */
package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/**
 * Per-instance capability query.
 *
 * @property supported the subset of [BackendCapability] values the backend advertises.
 * @property nativeConfig the native config domains the backend exposes.
 */
public data class BackendCapabilities(
  private val supported: Set<BackendCapability>,
  public val nativeConfig: Set<NativeConfigDomain> = emptySet(),
) {

  /** Whether the backend supports the given capability. */
  public fun supports(capability: BackendCapability): Boolean = capability in supported

  /** Whether the backend exposes the given native config domain. */
  public fun supports(domain: NativeConfigDomain): Boolean = domain in nativeConfig

  /**
   * The shared empty instance, for which every supports call returns false.
   */
  public companion object {

    /** A capability set that advertises nothing. */
    public val none: BackendCapabilities = BackendCapabilities(emptySet())
  }
}
