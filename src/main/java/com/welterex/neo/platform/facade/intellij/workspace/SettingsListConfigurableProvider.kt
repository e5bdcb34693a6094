/*
 * Provides a settings-list configurable for one fixed slot, and offers none when the IDE runs
 * headless.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project
import com.intellij.util.application

/** Base for the settings-list entries; each subclass fixes the slot. */
abstract class SettingsListConfigurableProvider(private val project: Project, private val slot: Int) :
    ConfigurableProvider() {

    /** No configurable in a headless environment. */
    override fun canCreateConfigurable(): Boolean = !application.isHeadlessEnvironment

    /**
     * Each call builds a new configurable for the same project and slot.
     */
    override fun createConfigurable(): Configurable = SettingsListConfigurable(project, slot)
}
