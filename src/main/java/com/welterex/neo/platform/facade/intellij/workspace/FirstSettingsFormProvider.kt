package com.welterex.neo.platform.facade.intellij.workspace

import com.intellij.openapi.project.Project

/** Instantiated by the platform registry; provides the settings form at index 0. */
class FirstSettingsFormProvider(project: Project) : SettingsFormConfigurableProvider(project, 0)
