/*
 * Builds a SettingsListConfigurableProvider for a project with the fixed argument 1.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.project.Project

class SecondSettingsListProvider(project: Project) :
    SettingsListConfigurableProvider(project, 1)
