/*
 * Turns a list of settings options into a panel, with one row or radio group per option. Each
 * control is bound to the option's getter and setter, so values load on reset and are written on
 * apply.
 */
@file:JvmName("PluginSettingsConfigurableKt")

package com.welterex.neo.platform.facade.intellij.application

import com.welterex.neo.platform.facade.application.BooleanSetting
import com.welterex.neo.platform.facade.application.ButtonSetting
import com.welterex.neo.platform.facade.application.ChoiceSetting
import com.welterex.neo.platform.facade.application.SettingsOption
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

internal fun settingsPanel(options: List<SettingsOption>): DialogPanel = panel {
    for (option in options) when (option) {
        is BooleanSetting -> row {
            checkBox(option.label())
                .comment(option.comment())
                .bindSelected(option.get, option.set)
        }

        is ButtonSetting -> row {
            button(option.label()) { option.onClick() }
                .comment(option.comment())
        }

        is ChoiceSetting -> buttonsGroup(option.label()) {
            for (choice in option.choices) {
                row {
                    // A radio button shows as selected when get() equals its choice, and only the
                    // selected one writes back. With choices [x, y] and get() returning y, y is
                    // checked and x never calls set.
                    radioButton(option.choiceLabel(choice))
                        .bindSelected({ option.get() == choice }) { if (it) option.set(choice) }
                }
            }
            // The option's comment gets its own row after the choices, inside the labelled group.
            row {
                comment(option.comment())
            }
        }
    }
}
