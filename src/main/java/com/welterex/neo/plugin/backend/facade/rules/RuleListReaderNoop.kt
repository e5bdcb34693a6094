/*
 * A reader that always reports rules as not supported and ignores the working directory.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.plugin.backend.facade.inventory.Inventory

import java.nio.file.Path

object RuleListReaderNoop : RuleListReader {
    override suspend fun read(workingDirectory: Path): Inventory = Inventory.NotSupported
}
