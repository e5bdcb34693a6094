package com.welterex.neo.plugin.backend.facade.launch

import com.welterex.neo.platform.facade.env.PlatformEnvironment

/**
 * Launch setting that contributes environment variables to a launch.
 */
interface LaunchSetting {

    /**
     * The environment this setting contributes for a launch on the given [platform].
     *
     * @return the variables to set, or an empty map when the setting contributes nothing.
     */
    fun environment(platform: PlatformEnvironment): Map<String, String>
}
