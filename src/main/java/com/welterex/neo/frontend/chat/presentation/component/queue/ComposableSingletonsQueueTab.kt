/*
 * Keeps the queue tab's icon and remove-label composables as values of a single object. Each
 * lambda is therefore created once and shared, rather than rebuilt on every recomposition.
 */
package com.welterex.neo.frontend.chat.presentation.component.queue

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal object ComposableSingletonsQueueTab {
    // The icon only carries a description when no title is shown beside it.
    val queueTabIcon: @Composable (Boolean) -> Unit = { showTitle: Boolean ->
        val description: String? = if (showTitle) null else stringResource("queue.title")
        Icon(
            key = AllIconsKeys.Actions.ListFiles,
            contentDescription = description,
            modifier = Modifier.size(DisclosureTabDefaults.iconSize),
        )
    }

    /**
     * The label text is looked up from the "queue.remove" string key each time it composes.
     */
    val removeLabel: @Composable () -> Unit = {
        Text(text = stringResource("queue.remove"))
    }
}
