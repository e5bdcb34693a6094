/*
 * Holds shared composable lambdas: some have empty bodies and fill slots that must be given,
 * others emit a Text whose label comes from a localized string key.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

/**
 * ChatPrompt 中复用的可组合 lambda：空插槽，以及发送、加入队列、继续队列的按钮文案。
 */
internal object ComposableSingletonsChatPrompt {
    internal val firstEmptySlot: @Composable() () -> Unit = {
    }

    /**
     * Looks up the send label by its key through stringResource when composed, rather than holding
     * a fixed string.
     */
    internal val sendLabel: @Composable() () -> Unit = {
                Text(stringResource("prompt.send"))
            }

    internal val secondEmptySlot: @Composable() () -> Unit = {
    }

    internal val addToQueueLabel: @Composable() () -> Unit = {
                Text(stringResource("prompt.addToQueue"))
            }

    internal val continueQueueLabel: @Composable() () -> Unit = {
                Text(stringResource("prompt.continueQueue"))
            }

    internal val thirdEmptySlot: @Composable() () -> Unit = {
    }

    /**
     * These empty lambdas take ChangedFileScope and ChangesTabScope receivers, so they fit where a
     * scoped slot must still be supplied.
     */
    internal val emptyChangedFileContent: @Composable() ChangedFileScope.() -> Unit = {
    }

    internal val emptyChangesTabContent: @Composable() ChangesTabScope.() -> Unit = {
    }

}
