/*
 * Contract for producing the rules inventory of a working directory.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.plugin.backend.facade.inventory.Inventory

import java.nio.file.Path

interface RuleListReader {
    suspend fun read(workingDirectory: Path): Inventory
}
