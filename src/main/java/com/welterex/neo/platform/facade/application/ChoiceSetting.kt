/*
 * Pick-one option; get and set use raw choice strings, while choiceLabel turns each into display
 * text, by default unchanged.
 */
package com.welterex.neo.platform.facade.application

public class ChoiceSetting(
    override val label: () -> String,
    override val comment: () -> String,
    public val choices: List<String>,
    public val choiceLabel: (String) -> String = { it },
    public val get: () -> String,
    public val set: (String) -> Unit,
) : SettingsOption
