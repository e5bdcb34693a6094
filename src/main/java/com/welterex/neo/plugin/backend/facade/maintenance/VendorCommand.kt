/*
 * A single-method seam, so VendorCliMaintenance can take a lambda in place of
 * DefaultVendorCommand.
 */
package com.welterex.neo.plugin.backend.facade.maintenance

import java.nio.file.Path

/**
 * Runs a short-lived version probe for a vendor CLI and returns its output.
 */
fun interface VendorCommand {
    suspend fun run(
        executable: Path,
        args: List<String>,
        home: Path,
        environment: Map<String, String>,
    ): String
}
