/*
 * Option that runs onClick instead of holding a value.
 */
package com.welterex.neo.platform.facade.application

public class ButtonSetting(
    override val label: () -> String,
    override val comment: () -> String,
    public val onClick: () -> Unit,
) : SettingsOption
