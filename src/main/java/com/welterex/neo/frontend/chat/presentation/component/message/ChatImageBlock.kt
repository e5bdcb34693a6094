/*
 * Renders an image attached to a chat message, offering open, copy and save actions that are
 * reported to the caller as ChatAction values rather than carried out here. ChatImageBlock picks
 * one of two layouts: a link source shows its URI as clickable text, while any other source gets a
 * decoded preview. Both layouts share one hover interaction source, and the action buttons are
 * composed only while the pointer hovers the block. The preview decodes off the main thread
 * through decode, showing a placeholder until decoding finishes and a clickable text if it fails.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.chat.application.scratch.readImageBytes
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.theme.ChatImageDefaults
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.ui.foundation.button.ActionButton
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.text.stringResource
import kotlin.comparisons.minOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLogger
import mu.KotlinLogging
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.skia.Image as SkiaImage

/**
 * Used only by decode, to log decoding failures.
 */
private val logger: KLogger = KotlinLogging.logger {}

@Composable
fun ChatImageBlock(
    source: ImageSource,
    onAction: (ChatAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the hover state survives recomposition; both branches attach this same source
    // with hoverable, so hovered tracks whichever layout is shown.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Link sources are never decoded here: the URI is shown as text, and the action row sits
    // inline beside it instead of overlaying a preview.
    if (source is ImageSource.Link) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .hoverable(interactionSource = interactionSource)
                .testTag("chat-image-block"),
            horizontalArrangement = Arrangement.spacedBy(ChatSpacing.Related),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click sends OpenImage with the whole source, not just the URI string.
            ImageLink(source.uri) { onAction(ChatAction.OpenImage(source)) }
            if (hovered) ImageActions(source, onAction)
        }
        // The early return means the preview Box below is composed only for sources that are not
        // links.
        return
    }
    // The minimum size applies whatever state the preview is in, so the hover overlay always has
    // at least that area to sit in.
    Box(
        modifier = modifier
            .sizeIn(minWidth = ChatImageDefaults.MinBlockWidth, minHeight = ChatImageDefaults.MinBlockHeight)
            .hoverable(interactionSource = interactionSource)
            .testTag("chat-image-block"),
    ) {
        ImagePreview(source) { onAction(ChatAction.OpenImage(source)) }
        // The actions are declared after the preview inside the Box, so they draw above it in the
        // top-end corner on a panel-coloured background.
        if (hovered) {
            ImageActions(
                source = source,
                onAction = onAction,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(ChatImageDefaults.ActionsInset)
                    .background(JewelTheme.globalColors.panelBackground, ChatImageDefaults.ActionsShape),
            )
        }
    }
}

@Composable
private fun ImageActions(
    source: ImageSource,
    onAction: (ChatAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ChatSpacing.Related),
        verticalAlignment = Alignment.Top,
    ) {
        CopyButton({ onAction(ChatAction.CopyImage(source)) }, stringResource("message.image.copy"))
        // In the link layout only the copy button appears; save is offered for every other source.
        if (source !is ImageSource.Link) {
            ImageActionButton(AllIconsKeys.Actions.MenuSaveall, stringResource("message.image.save")) {
                onAction(ChatAction.SaveImage(source))
            }
        }
    }
}

@Composable
private fun ImagePreview(source: ImageSource, onOpen: () -> Unit) {
    // produceState restarts whenever source changes, so a new source shows Loading again. The
    // decode runs on the IO dispatcher because reading bytes and decoding both block.
    val status by produceState<PreviewStatus>(PreviewStatus.Loading, source) {
        val decoded = withContext(Dispatchers.IO) { decode(source) }
        // A null from decode becomes Failed, whether there were no bytes or reading or decoding
        // failed; otherwise the bitmap is wrapped in Loaded.
        value = decoded?.let(PreviewStatus::Loaded) ?: PreviewStatus.Failed
    }
    // Copied into a local val so the smart cast to Loaded works despite status being a delegated
    // property.
    when (val current = status) {
        PreviewStatus.Loading -> Box(
            Modifier
                .width(ChatImageDefaults.PlaceholderWidth)
                .height(ChatImageDefaults.PlaceholderHeight)
                .testTag("chat-image-placeholder"),
        )
        // Even on failure, clicking the text still sends OpenImage, the same action a loaded
        // preview offers.
        PreviewStatus.Failed -> Text(
            stringResource("message.image.unavailable"),
            Modifier
                .height(ChatImageDefaults.ButtonSize)
                .clickable(onClick = onOpen)
                .testTag("chat-image-link"),
        )
        is PreviewStatus.Loaded -> {
            val bitmap = current.bitmap
            // Width is capped at the bitmap's pixel width read as dp, and height at the smaller of
            // its pixel height and maxHeight. The aspect ratio then sizes the other side, so a
            // 2000 by 1000 bitmap limited by maxHeight gets a width of twice that height. Fit with
            // CenterStart keeps it against the left edge.
            Image(
                bitmap = bitmap,
                contentDescription = stringResource("message.image.description"),
                modifier = Modifier
                    .widthIn(max = bitmap.width.dp)
                    .heightIn(max = minOf(bitmap.height.dp, ChatImageDefaults.MaxHeight))
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height)
                    .clip(ChatImageDefaults.Shape)
                    .clickable(onClick = onOpen)
                    .testTag("chat-image"),
                alignment = Alignment.CenterStart,
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Shares its test tag with the failure text, so both clickable-text cases are found the same way.
 */
@Composable
private fun ImageLink(
    uri: String,
    onOpen: () -> Unit,
) {
    Text(
        uri,
        Modifier
            .clickable(onClick = onOpen)
            .testTag("chat-image-link"),
    )
}

/**
 * A square button of buttonSize with the icon centred inside; the tint is the current content
 * colour at 55 percent opacity.
 */
@Composable
private fun ImageActionButton(icon: IconKey, description: String, onClick: () -> Unit) {
    ActionButton(onClick = onClick, modifier = Modifier.size(ChatImageDefaults.ButtonSize)) {
        Box(
            modifier = Modifier.size(ChatImageDefaults.ButtonSize),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                description,
                Modifier.size(ChatImageDefaults.IconSize),
                tint = LocalContentColor.current.copy(alpha = ChatImageDefaults.IconAlpha),
            )
        }
    }
}

/**
 * 用 Skia 解码 [readImageBytes] 返回的字节；没有字节或读取、解码失败时返回 null，失败会记录日志。
 */
internal fun decode(source: ImageSource): ImageBitmap? =
    readImageBytes(source)
        ?.mapCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }
        ?.onFailure { logger.warn(it) { "Image preview decode failed" } }
        ?.getOrNull()
