/*
 * Reader for agents without skill support: it ignores the working directory and always reports
 * NotSupported.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.plugin.backend.facade.inventory.Inventory

import java.nio.file.Path

object SkillListReaderNoop : SkillListReader {
    override suspend fun read(workingDirectory: Path): Inventory = Inventory.NotSupported
}
