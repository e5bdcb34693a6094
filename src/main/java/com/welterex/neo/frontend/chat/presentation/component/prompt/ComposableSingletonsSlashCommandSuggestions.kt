/*
 * Holds one shared row lambda for the slash command suggestion list: with RowScope as receiver, it
 * takes a TextMatched SlashCommand and passes it unchanged to SlashCommandRow.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.ui.foundation.text.TextMatched

/**
 * slash command 建议列表的行渲染 lambda。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsSlashCommandSuggestions {
    internal val slashCommandRow: @Composable() RowScope.(TextMatched<SlashCommand>) -> Unit = { item: TextMatched<SlashCommand> ->
            SlashCommandRow(item)
        }

}
