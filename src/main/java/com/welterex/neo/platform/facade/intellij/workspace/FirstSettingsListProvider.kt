package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.project.Project

/** Instantiated by the platform registry; provides the settings list at index 0. */
class FirstSettingsListProvider(project: Project) : SettingsListConfigurableProvider(project, 0)
