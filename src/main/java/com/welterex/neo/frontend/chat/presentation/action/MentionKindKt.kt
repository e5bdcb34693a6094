/*
 * Classifies mentions into MentionKind values: one kind per resolved mention for an attachment, or
 * a single TEXT kind for large text.
 */
package com.welterex.neo.frontend.chat.presentation.action

import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.plugin.engine.api.model.MessageMention

fun MessageMention.mentionKind(): MentionKind =
    when (this) {
        is MessageMention.File -> MentionKind.FILE
        is MessageMention.Directory -> MentionKind.DIRECTORY
        is MessageMention.Image -> MentionKind.IMAGE
        is MessageMention.Range -> MentionKind.RANGE
    }

/**
 * LargeText ignores resolved entirely; any other attachment with no resolved mentions yields an
 * empty list.
 */
fun TransferAttachment.mentionKinds(resolved: List<MessageMention>): List<MentionKind> =
    when (this) {
        is TransferAttachment.LargeText -> listOf(MentionKind.TEXT)
        else -> resolved.map(MessageMention::mentionKind)
    }
