/*
 * Registers one dynamic settings page per slot with the IDE. Each subclass supplies the slot, and
 * the provider builds a SettingsFormConfigurable only when the application is not headless, so
 * headless runs never create a form.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.project.Project
import com.intellij.util.application

/**
 * An extension point entry for one dynamic settings slot.
 *
 * Subclasses fix the slot; the form page is created only outside headless environments.
 *
 * @property project the project the page belongs to
 * @property slot the page it renders
 */
abstract class SettingsFormConfigurableProvider(
  private val project: Project,
  private val slot: Int,
) : ConfigurableProvider() {
    override fun canCreateConfigurable(): Boolean =
        !application.isHeadlessEnvironment

    override fun createConfigurable(): Configurable =
        SettingsFormConfigurable(project, slot)

}
