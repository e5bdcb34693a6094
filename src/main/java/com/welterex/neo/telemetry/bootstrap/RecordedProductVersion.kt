/*
 * Keeps one settings entry holding the last product version. Each call reads that entry,
 * overwrites it when it differs from the current version, and reports how the two compared, so the
 * call both reads and advances the record.
 */
package com.welterex.neo.telemetry.bootstrap

import com.welterex.neo.plugin.settings.SettingsRegistry

/**
 * The product version this install last opened under, kept in the settings. No remembered
 * predecessor reads as [PreviousVersion.None].
 */
internal class RecordedProductVersion(private val settings: SettingsRegistry) {

  private companion object {
    const val KEY: String = "neo.telemetry.lastRunVersion"
  }

  /** Reads the remembered version and records [productVersion], updating only when it moved. */
  fun readAndRecord(productVersion: String): PreviousVersion {
    val remembered = settings.readText(KEY)
    // The old value is already in hand, so this write cannot change the result; an equal version
    // skips the write.
    if (remembered != productVersion) settings.write(KEY, productVersion)
    return when (remembered) {
      productVersion -> PreviousVersion.Same
      null -> PreviousVersion.None
      else -> PreviousVersion.Other(remembered)
    }
  }
}
