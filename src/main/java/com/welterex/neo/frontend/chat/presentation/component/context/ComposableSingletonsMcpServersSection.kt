/*
 * Holds two composable content lambdas as object-level values, so each is created once and reused
 * instead of being rebuilt whenever a caller recomposes.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier

import com.welterex.neo.ui.foundation.button.HoverRevealButtonDefaults
import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Suppress("ktlint:standard:function-naming", "unused")
/**
 * Composable singletons.
 */
object ComposableSingletonsMcpServersSection {
    /**
     * Download icon sized to the hover-reveal button's icon size; the null content description
     * leaves it unlabeled for accessibility tools.
     */
    internal val downloadIcon: @Composable () -> Unit =
        {
            Icon(
                key = AllIconsKeys.Actions.Download,
                contentDescription = null,
                modifier = Modifier.size(HoverRevealButtonDefaults.iconSize),
            )
        }

    /**
     * The text is looked up through stringResource by key each time the lambda is composed.
     */
    internal val installDescription: @Composable () -> Unit =
        {
            Text(text = stringResource("context.mcp.jetbrains.installDescription"))
        }
}
