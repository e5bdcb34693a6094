package com.welterex.neo.frontend

import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.component.message.TurnUsageControl
import com.welterex.neo.frontend.chat.presentation.component.message.TurnUsageScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.AcceptRejectAll
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChangedFileScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChangesTabScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.ShowDiffAction
import com.welterex.neo.frontend.chat.presentation.component.tool.RawToolDetails
import com.welterex.neo.frontend.chat.presentation.component.tool.ShowDiffAction
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDetailsScope
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDiffScope

/**
 * Composable slot content passed into the chat screen.
 */
internal object ComposableSingletonsChatToolWindow {
    /** Renders the raw tool details. */
    internal val rawToolDetails: @Composable ToolDetailsScope.() -> Unit = {
        RawToolDetails()
    }

    /** Renders the turn usage control. */
    internal val turnUsageControl: @Composable TurnUsageScope.() -> Unit = {
        TurnUsageControl()
    }

    /** Renders the accept/reject-all controls in the changes tab. */
    internal val acceptRejectAll: @Composable ChangesTabScope.() -> Unit = {
        AcceptRejectAll()
    }

    /** Renders the diff action for tool results. */
    internal val toolDiffAction: @Composable ToolDiffScope.() -> Unit = {
        ShowDiffAction()
    }

    /** Renders the diff action for changed files. */
    internal val changedFileDiffAction: @Composable ChangedFileScope.() -> Unit = {
        ShowDiffAction()
    }
}
