/*
 * Runs a blocking inventory scan of the normalized absolute working directory on the IO
 * dispatcher, interrupting it if the coroutine is cancelled. Any other failure becomes an
 * Unavailable inventory instead of an exception.
 */
package com.welterex.neo.plugin.backend.facade.scan

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun scanInventory(workingDirectory: Path, scan: (Path) -> Inventory.Rows): Inventory = try {
    runInterruptible(Dispatchers.IO) {
        scan(workingDirectory.toAbsolutePath().normalize())
    }
} catch (e: CancellationException) {
    throw e
} catch (e: FailureException) {
    Inventory.Unavailable(e.failure)
} catch (e: Exception) {
    // When an exception has no message, its class name is used as the description.
    Inventory.Unavailable(Failure.Unknown(e.message ?: e::class.java.name))
}
