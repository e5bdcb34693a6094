/*
 * UI hook through which plugins contribute a settings page from option descriptors.
 */
package com.welterex.neo.platform.facade.application

public interface ApplicationUi {
    /** Registers a settings page built from [options]. */
    public fun settingsPage(options: List<SettingsOption>)
}
