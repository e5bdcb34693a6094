/*
 * The chat screen of one chat place: the message list above the prompt. Both read the view
 * model's one uiState; every user action goes back through viewModel.dispatch. The slots let the
 * caller (the tool window or an editor tab) supply the tool details, turn usage and diff actions,
 * the notice above the input, the footer under it and the end of the prompt toolbar.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.welterex.neo.frontend.chat.application.usecase.AttachmentUseCases
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.ChatMessageList
import com.welterex.neo.frontend.chat.presentation.component.message.TurnUsageScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChangedFileScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChangesTabScope
import com.welterex.neo.frontend.chat.presentation.component.prompt.ChatPrompt
import com.welterex.neo.frontend.chat.presentation.component.prompt.rememberPromptController
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDetailsScope
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolDiffScope
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.prompt.PromptSegment
import com.welterex.neo.ui.foundation.text.asString

/** The message list and the prompt of [viewModel]'s active chat. */
@Composable
internal fun ChatScreen(
    viewModel: ChatViewModel,
    attachments: AttachmentUseCases,
    promptSegments: @Composable () -> List<PromptSegment>,
    toolDetails: @Composable ToolDetailsScope.() -> Unit,
    turnUsage: @Composable TurnUsageScope.() -> Unit,
    changesActions: @Composable ChangesTabScope.() -> Unit,
    toolDiffActions: @Composable ToolDiffScope.() -> Unit,
    changedFileActions: @Composable ChangedFileScope.() -> Unit,
    notice: @Composable () -> Unit,
    footer: @Composable () -> Unit,
    toolbarEnd: @Composable () -> Unit,
    contentMaxWidth: Dp = Dp.Infinity,
) {
    val state by viewModel.uiState.collectAsState()
    val diffSession by viewModel.diffSessionState.collectAsState()
    val onAction = remember(viewModel) { viewModel::dispatch }
    val content = state.content
    // The editor state is keyed on the draft's generation: a reseed (an edit begun, a sent or
    // switched draft) starts it again from the draft.
    val controller = key(state.prompt.generation) { rememberPromptController(
        state = state.prompt,
        attachments = attachments,
        onDraftChange = { draft -> viewModel.onDraftChange(draft, state.prompt.generation) },
        onPromptToken = viewModel::onPromptToken,
        onMentionClick = { mention -> onAction(ChatAction.OpenMention(mention)) },
        onSend = viewModel::send,
        onAction = onAction,
        isEditingMessage = { content.editing != null },
        editAvailable = { content.editAvailable },
    ) }
    // Editor selections attached to the chat and quoted text reach the prompt.
    LaunchedEffect(viewModel, controller) { viewModel.mentionInserts.collect(MentionCollector(controller)) }
    LaunchedEffect(viewModel, controller) { viewModel.quoteAppends.collect(QuoteCollector(controller)) }
    Column(modifier = Modifier.fillMaxSize()) {
        ChatMessageList(
            activeChatId = state.activeChatId,
            content = content,
            onAction = onAction,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            toolDetails = toolDetails,
            turnUsage = turnUsage,
            toolDiffActions = toolDiffActions,
            contentMaxWidth = contentMaxWidth,
        )
        // The chat's process error, e.g. why sending is blocked, shows above the prompt.
        state.process.error?.let { error ->
            ErrorCard(error.title.asString(), Modifier.fillMaxWidth(), error.cause?.asString(), error.detail)
        }
        ChatPrompt(
            controller = controller,
            backends = state.backends,
            diffSessionState = diffSession,
            onAction = onAction,
            pendingPermissions = content.pendingPermissions,
            pendingElicitations = content.pendingElicitations,
            elicitationPosition = content.elicitationPosition,
            elicitationsSubmittable = content.elicitationsSubmittable,
            onQuestionTextChange = viewModel::onQuestionTextChange,
            queueState = state.queue,
            editing = content.editing,
            chatId = state.activeChatId,
            backgroundTasks = state.backgroundTasks,
            notice = notice,
            promptSegments = promptSegments,
            toolbarEnd = toolbarEnd,
            footer = footer,
            changesActions = changesActions,
            changedFileActions = changedFileActions,
        )
    }
}
