/*
 * Production VendorCommand. It builds a new CliRunner on every call and passes the executable,
 * arguments, working directory and environment through unchanged. It returns whatever
 * CliRunner.run returns.
 */
package com.welterex.neo.plugin.backend.facade.maintenance

import com.welterex.neo.cli.CliRunner
import java.nio.file.Path
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runs the version probe through a fresh [CliRunner] with a five-second timeout.
 */
internal object DefaultVendorCommand : VendorCommand {
    override suspend fun run(
        executable: Path,
        args: List<String>,
        home: Path,
        environment: Map<String, String>,
    ): String = CliRunner(5.toDuration(DurationUnit.SECONDS)).run(executable, args, home, environment)
}
