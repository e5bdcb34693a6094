/*
 * On/off option whose get reads the current value and set stores a change.
 */
package com.welterex.neo.platform.facade.application

public class BooleanSetting(
    override val label: () -> String,
    override val comment: () -> String,
    public val get: () -> Boolean,
    public val set: (Boolean) -> Unit,
) : SettingsOption
