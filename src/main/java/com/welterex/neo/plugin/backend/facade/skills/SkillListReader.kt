/*
 * Contract for producing a skill inventory for a given working directory.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.plugin.backend.facade.inventory.Inventory

import java.nio.file.Path

interface SkillListReader {
    suspend fun read(workingDirectory: Path): Inventory
}
