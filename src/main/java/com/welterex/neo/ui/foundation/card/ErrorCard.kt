/*
 * Renders an error as a tinted, bordered column with a header row, an optional cause line, a
 * collapsible detail body and an optional footer row of actions and links. The public overload
 * forwards to the variant that takes a copy sink, passing the private AWT clipboard writer. The
 * only state is the detail toggle flag, which is remembered per shown detail. The footer depends
 * on `LocalErrorLinks`: when it is present, the report callback receives the title plus the joined
 * cause and detail.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.button.PanelRefreshButton
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.theme.NeoShapes
import org.jetbrains.jewel.ui.component.ExternalLink
import org.jetbrains.jewel.ui.component.Text

/**
 * Passed to `PanelRefreshButton` as its last argument whenever a retry callback is given.
 */
private const val RETRY_TAG = "errorCardRetry"

/**
 * An error card: tinted surface + border, the status dot + title in the
 * header row, an optional [cause] line, an optional details toggle whose
 * body is collapsed by default and copyable via [CopyButton] when expanded,
 * and an optional Retry action ([PanelRefreshButton]) in the header row.
 *
 * When [LocalErrorLinks] is provided, a report link and a community link
 * appear below the details; the report is prefilled with the card's [title]
 * and the cause and detail text.
 */
@Composable
fun ErrorCard(
    title: String,
    modifier: Modifier = Modifier,
    cause: String? = null,
    detail: String? = null,
    onRetry: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) = ErrorCard(title, ::copyToClipboard, modifier, cause, detail, onRetry, actions)

/**
 * See the public [ErrorCard]; this variant adds [copy], the sink behind
 * the detail body's [CopyButton]. The public overload uses [copyToClipboard].
 */
@Composable
fun ErrorCard(
    title: String,
    copy: (String) -> Unit,
    modifier: Modifier = Modifier,
    cause: String? = null,
    detail: String? = null,
    onRetry: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    val tint = NeoColors.of(Severity.Error)
    // A detail identical to the title or cause adds nothing.
    val shownDetail = detail?.takeIf { it.isNotBlank() && it != title && it != cause }
    // Keyed on `shownDetail`, so a new detail string starts collapsed again instead of keeping the
    // previous card's open state.
    var detailExpanded by remember(shownDetail) { mutableStateOf(false) }
    // The background is drawn before the border and the padding is applied last, so both the tint
    // and the border cover the padded area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(tint.copy(alpha = 0.08f), NeoShapes.medium)
            .border(ErrorCardDefaults.BorderWidth, tint.copy(alpha = 0.35f), NeoShapes.medium)
            .padding(ErrorCardDefaults.Padding),
        verticalArrangement = Arrangement.spacedBy(ErrorCardDefaults.LineGap),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ErrorCardDefaults.ItemGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(tint)
            // The weight makes the title take all space left over by the dot, which pushes the
            // retry button to the row's end.
            Text(
                text = title,
                color = NeoColors.textColorOf(Severity.Error),
                modifier = Modifier.weight(1f),
            )
            if (onRetry != null) {
                // Only shown when `onRetry` is non-null, so callers opt in to retry by passing a
                // callback.
                PanelRefreshButton(
                    stringResource("foundation.error.retry"),
                    false,
                    false,
                    onRetry,
                    RETRY_TAG,
                )
            }
        }
        if (cause != null) {
            Text(
                text = cause,
                modifier = Modifier.padding(start = ErrorCardDefaults.ContentIndent),
            )
        }
        // This is null when the detail is null, blank, or equal to the title or cause. For
        // example, title "Timeout" with detail "Timeout" shows no toggle at all.
        if (shownDetail != null) {
            // The label switches between the shown and hidden resource strings, and clicking it
            // flips `detailExpanded`.
            Text(
                text = stringResource(
                    if (detailExpanded) "foundation.error.detailsShown"
                    else "foundation.error.detailsHidden"
                ),
                color = NeoColors.textColorOf(Severity.Neutral),
                modifier = Modifier
                    .padding(start = ErrorCardDefaults.ContentIndent)
                    .clickable { detailExpanded = !detailExpanded },
            )
            if (detailExpanded) {
                Row(
                    modifier = Modifier.padding(start = ErrorCardDefaults.ContentIndent),
                    horizontalArrangement = Arrangement.spacedBy(ErrorCardDefaults.LineGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // `fill = false` lets short detail text stay narrow so the copy button sits
                    // right beside it, while long text still stops at the remaining width.
                    Text(
                        text = rawText(shownDetail),
                        color = NeoColors.textColorOf(Severity.Neutral),
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Copies `shownDetail`, the filtered text, through whichever sink the caller
                    // supplied.
                    CopyButton(
                        { copy(shownDetail) },
                        stringResource("foundation.error.copyDetails"),
                    )
                }
            }
        }
        val errorLinks = LocalErrorLinks.current
        // The footer row exists only when there is something to put in it: caller actions, links,
        // or both.
        if (actions != null || errorLinks != null) {
            Row(
                modifier = Modifier.padding(start = ErrorCardDefaults.ContentIndent),
                horizontalArrangement = Arrangement.spacedBy(ErrorCardDefaults.ItemGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Caller actions come first, ahead of the report and community links.
                actions?.invoke(this)
                if (errorLinks != null) {
                    // Empty collapses to null.
                    val context = listOfNotNull(cause, detail).joinToString("\n").ifEmpty { null }
                    ExternalLink(
                        text = stringResource("foundation.error.report"),
                        onClick = { errorLinks.onReport(title, context) },
                    )
                    ExternalLink(
                        text = errorLinks.communityLabel,
                        onClick = errorLinks.onJoinCommunity,
                    )
                }
            }
        }
    }
}

/** The default [ErrorCard] copy sink: puts [text] on the system clipboard. */
private fun copyToClipboard(text: String) {
    // The null owner means no callback is registered for when another application takes over the
    // clipboard.
    Toolkit.getDefaultToolkit()
        .systemClipboard
        .setContents(StringSelection(text), null)
}
