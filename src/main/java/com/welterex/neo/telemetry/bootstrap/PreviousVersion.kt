/*
 * The three outcomes of comparing the stored product version with the current one at startup.
 */
package com.welterex.neo.telemetry.bootstrap

/** What this install recorded before this open. */
internal sealed interface PreviousVersion {
  data object None : PreviousVersion

  data class Other(val version: String) : PreviousVersion

  data object Same : PreviousVersion
}
