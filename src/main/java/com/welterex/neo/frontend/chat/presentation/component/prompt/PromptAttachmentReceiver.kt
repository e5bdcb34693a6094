/*
 * Turns attachments from a transfer or the clipboard into mention chips in the shared prompt
 * state, and puts plain clipboard text straight into the prompt's text. Clipboard paths read the
 * intent from the paste use case, then either hand its attachments to attach or edit the text
 * directly. Resolution and insertion run in coroutines on scope, so attach and receive return
 * before any chip is inserted.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.ui.text.TextRange
import com.welterex.neo.frontend.chat.application.attachment.AttachmentIntent
import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.frontend.chat.application.usecase.PasteAttachmentUseCase
import com.welterex.neo.frontend.chat.application.usecase.ResolveAttachmentMentionsUseCase
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.action.MentionKind
import com.welterex.neo.frontend.chat.presentation.action.mentionKinds
import com.welterex.neo.frontend.chat.presentation.mapper.mention.mentionDisplayName
import com.welterex.neo.plugin.engine.api.model.MessageMention
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives transferred [TransferAttachment]s, resolves them into mentions through
 * [resolveMentions] and inserts those mentions into [state] at the cursor.
 */
class PromptAttachmentReceiver(
    private val state: ChatPromptState,
    /** Scope for mention resolution; also carries [attach]'s gesture actions. */
    private val scope: CoroutineScope,
    private val pasteFromClipboard: PasteAttachmentUseCase,
    private val resolveMentions: ResolveAttachmentMentionsUseCase,
    /** Dispatches the attach-time gesture action. */
    private val onAction: (ChatAction) -> Unit = {},
) {
    /** Resolve [attachments] and insert their mentions at the cursor, fire-and-forget. */
    fun receive(attachments: List<TransferAttachment>) {
        // Resolves the whole list in one call and fires no gesture action; chips are inserted in
        // the order the resolver returns them.
        scope.launch { resolveMentions(attachments).forEach { insertMention(it) } }
    }

    /**
     * Resolve [attachments] one by one then, BEFORE the mentions are inserted, fire the gesture built
     * from the observed mention kinds via [onAction], and finally insert all mentions at the cursor.
     */
    fun attach(
        attachments: List<TransferAttachment>,
        gesture: (Set<MentionKind>) -> ChatAction,
    ): Boolean {
        scope.launch {
            // Resolves each attachment on its own so each one stays paired with its mentions,
            // which lets kinds be computed per attachment.
            val resolved = attachments.map { it to resolveMentions(listOf(it)) }
            // Kinds from all pairs are merged into one set, so two image attachments count as a
            // single kind; the action fires before any chip appears.
            onAction(gesture(resolved.flatMapTo(mutableSetOf()) { (att, mentions) -> att.mentionKinds(mentions) }))
            // Chips follow attachment order, then each attachment's mention order.
            resolved.flatMap { it.second }.forEach { insertMention(it) }
        }
        // Always true, even if resolution later yields no mentions, because that result is not
        // known yet.
        return true
    }

    /** Paste the clipboard attachment as chips at the cursor; false when the clipboard held no attachment. */
    fun pasteAttachment(): Boolean = when (val intent = pasteFromClipboard()) {
        is AttachmentIntent.Attach -> attach(intent.attachments, ChatAction::PasteAttachment)
        else -> false
    }

    /**
     * Paste the clipboard's full intent: attachment intents BECOME chips, and only a pure TEXT
     * clipboard is inserted as text. Returns false when there is nothing to paste.
     */
    fun paste(): Boolean = when (val intent = pasteFromClipboard()) {
        is AttachmentIntent.Attach -> attach(intent.attachments, ChatAction::PasteAttachment)
        is AttachmentIntent.InsertText -> {
            insertText(intent.text)
            true
        }
        AttachmentIntent.None -> false
    }

    // Pure clipboard TEXT at the cursor — only reached when the clipboard carried no attachment.
    private fun insertText(text: String) {
        state.text.edit {
            // Using min and max puts a backwards selection in order, so a selection of 5..2
            // replaces 2..5.
            val (s, e) = selection.min to selection.max
            replace(s, e, text)
            // Collapses the cursor to the end of the inserted text; with s = 2 and "abc" it lands
            // at 5.
            selection = TextRange(s + text.length)
        }
    }

    /** Insert a single mention chip at the cursor under its display name. */
    private fun insertMention(mention: MessageMention) {
        state.insertMention(mentionDisplayName(mention), mention)
    }
}
