/*
 * Renders a collapsible "Changes" panel for a diff session, built on DisclosureTab with one header
 * lambda and one content lambda. The header sums the added and removed lines over every file and
 * passes them to ChangesTabRow, which hides parts of the row as its own width shrinks. The content
 * measures the widest per-file counter texts once, so that every ChangesFileRow gives its counters
 * the same fixed widths. Bulk callbacks reach caller code through ChangesTabScope, and each file's
 * diff callback reaches it through ChangedFileScope.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiFile
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.presentation.component.diff.DiffLineTotals
import com.welterex.neo.frontend.chat.presentation.theme.ChangesTabDefaults
import com.welterex.neo.ui.foundation.disclosure.DisclosureTab
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabChevron
import com.welterex.neo.ui.foundation.disclosure.DisclosureTabDefaults
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InteractionFill

import java.nio.file.Path

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.VerticalScrollbar
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The "Changes" disclosure tab.
 *
 * Collapsed, it is a single summary row with the total `+added`/`−removed` counters and the file count;
 * expanding lists every changed document with its own counters. Clicking a file row calls [onOpenFile]
 * with the document path.
 *
 * [actions] is an optional trailing group in the header row; [fileActions] is an optional trailing group
 * on each file row.
 */
@Composable
fun ChangesTab(
    state: DiffSessionUiState,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenFile: (String) -> Unit,
    onShowDiff: (Path) -> Unit,
    onAcceptAll: () -> Unit,
    onRevertAll: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable ChangesTabScope.() -> Unit = {},
    fileActions: @Composable ChangedFileScope.() -> Unit = {},
) {
    // The header receives tabExpanded from DisclosureTab and uses it for the chevron instead of
    // the expanded parameter. The totals are recomputed each time the header composes. An empty
    // files map gives a count of 0 and totals of 0/0.
    DisclosureTab(
        expanded = expanded,
        onToggle = onToggle,
        modifier = modifier,
        tab = { tabExpanded ->
            val additions = state.files.values.sumOf { it.addedLines }
            val deletions = state.files.values.sumOf { it.removedLines }
            ChangesTabRow(
                fileCount = state.files.size,
                addedLines = additions,
                removedLines = deletions,
                expanded = tabExpanded,
                onAcceptAll = onAcceptAll,
                onRevertAll = onRevertAll,
                actions = actions,
            )
        },
        expansion = {
            ChangesExpansion(
                state = state,
                onOpenFile = onOpenFile,
                onShowDiff = onShowDiff,
                fileActions = fileActions,
            )
        },
    )
}

/**
 * Takes precomputed totals, so it never reads the session state. The header's full layout is icon,
 * optional title, totals, a flexible gap, caller actions, optional file count, then the chevron.
 */
@Composable
private fun ChangesTabRow(
    fileCount: Int,
    addedLines: Int,
    removedLines: Int,
    expanded: Boolean,
    onAcceptAll: () -> Unit,
    onRevertAll: () -> Unit,
    actions: @Composable ChangesTabScope.() -> Unit,
) {
    // As the tab narrows, the action labels, the file count and the title drop out at their own width
    // thresholds. Visibility is decided on the tab's own available width (BoxWithConstraints).
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Each flag is compared on its own with >=, so an element is still shown when the width
        // equals its threshold exactly.
        val showActionLabels = maxWidth >= DisclosureTabDefaults.ActionLabelsMinWidth
        val showFileCount = maxWidth >= DisclosureTabDefaults.fileCountMinWidth
        val showTitle = maxWidth >= DisclosureTabDefaults.titleMinWidth
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = DisclosureTabDefaults.contentHorizontalPadding)
                .testTag("chat-changes-tab-row"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is always shown; without the title label it carries the title as its description.
            Icon(
                key = AllIconsKeys.Actions.Diff,
                contentDescription = if (showTitle) null else stringResource("prompt.changes.title"),
                modifier = Modifier.size(DisclosureTabDefaults.iconSize),
            )
            // When the title is hidden, both the spacer before it and its text are skipped.
            if (showTitle) {
                Spacer(Modifier.width(DisclosureTabDefaults.TabTitleSpacing))
                BasicText(text = stringResource("prompt.changes.title"), style = LocalTextStyle.current)
            }

            // With no title, the totals sit at the same gap from the icon that the title would
            // have taken.
            Spacer(Modifier.width(if (showTitle) DisclosureTabDefaults.contentSpacing else DisclosureTabDefaults.TabTitleSpacing))
            DiffLineTotals(addedLines, removedLines)

            // Flexible gap pushes the actions, file count and chevron to the far end.
            Spacer(Modifier.weight(1f))
            Row(
                horizontalArrangement = Arrangement.spacedBy(DisclosureTabDefaults.contentSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A new scope is built on every composition from the label flag and the two bulk
                // callbacks. The caller's actions run with that scope as receiver, so they can
                // read these values.
                ChangesTabScope(
                    showActionLabels,
                    onAcceptAll,
                    onRevertAll,
                ).actions()
                // Empty spacer: adds one more arrangement gap after the actions.
                Spacer(Modifier)
            }

            // The file count is passed as a format argument to the string resource.
            if (showFileCount) {
                BasicText(
                    text = stringResource("prompt.changes.fileCount", fileCount),
                    // Secondary text, dimmed against the current content color.
                    style = LocalTextStyle.current.copy(color = LocalContentColor.current.copy(alpha = 0.62f)),
                )
            }
            // This gap stays even when the file count is hidden, so the chevron keeps its distance
            // from the actions.
            Spacer(Modifier.width(DisclosureTabDefaults.contentSpacing))
            DisclosureTabChevron(expanded = expanded)
        }
    }
}

@Composable
private fun ChangesExpansion(
    state: DiffSessionUiState,
    onOpenFile: (String) -> Unit,
    onShowDiff: (Path) -> Unit,
    fileActions: @Composable ChangedFileScope.() -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.testTag("chat-changes-tab-expansion")) {
        // Takes a snapshot of the map's values in their iteration order. That order is the order
        // the rows appear in.
        val files = state.files.values.toList()
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        val textStyle = LocalTextStyle.current
        // All counters right-align at the widest text's width so the numbers read as a column.
        val addedColumnWidth = maxTextWidth(textMeasurer, density, textStyle, files) { "+${it.addedLines}" }
        // The measured string must match the text ChangesFileRow renders, including the "−"
        // character. Any mismatch gives a column width that does not fit the real text.
        val removedColumnWidth = maxTextWidth(textMeasurer, density, textStyle, files) { "−${it.removedLines}" }
        // The scroll state is remembered here, so the scroll position survives recompositions of
        // this expansion.
        val scrollState = rememberScrollState()
        // Lists longer than five files are capped in height and scroll inside with a visible bar;
        // shorter lists keep an unspecified height so no rows are clipped.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(
                    max = if (files.size > ChangesTabDefaults.MaxVisibleFiles) {
                        // The cap applies from six files upward. With exactly five files there is
                        // still no cap.
                        DisclosureTabDefaults.listMaxHeight
                    } else {
                        // An unspecified maximum leaves the height unbounded, so the column takes
                        // the full height of its rows.
                        Dp.Unspecified
                    },
                ),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState),
            ) {
                for (file in files) {
                    // Keyed on both the callback and the file, this lambda is reused across
                    // recompositions until either one changes. The document path is passed on as a
                    // string.
                    val openFile = remember(onOpenFile, file) { { onOpenFile(file.documentPath.toString()) } }
                    ChangesFileRow(
                        file = file,
                        addedColumnWidth = addedColumnWidth,
                        removedColumnWidth = removedColumnWidth,
                        onClick = openFile,
                    ) {
                        // Unlike the row click, this passes the Path itself rather than its string
                        // form.
                        val showDiffFile = remember(onShowDiff, file) { { onShowDiff(file.documentPath) } }
                        ChangedFileScope(showDiffFile).fileActions()
                    }
                }
            }
            // Uses the same over-five condition as the height cap, so the bar only appears when
            // the list can actually scroll. keepVisible keeps the bar drawn even when no scroll is
            // in progress.
            if (files.size > ChangesTabDefaults.MaxVisibleFiles) {
                VerticalScrollbar(scrollState, modifier = Modifier.align(Alignment.CenterEnd), keepVisible = true)
            }
        }
    }
}

/**
 * Measures each file's string in pixels with the given style, keeps the largest, and converts it
 * to Dp through density. For counters "+3" and "+120", the result is the width of "+120". It
 * expects a non-empty list, since maxOf throws on an empty one.
 */
private fun maxTextWidth(
    textMeasurer: TextMeasurer,
    density: Density,
    style: TextStyle,
    files: List<DiffSessionUiFile>,
    text: (DiffSessionUiFile) -> String,
): Dp = with(density) {
    files.maxOf { textMeasurer.measure(text(it), style).size.width }.toDp()
}

@Composable
private fun ChangesFileRow(
    file: DiffSessionUiFile,
    addedColumnWidth: Dp,
    removedColumnWidth: Dp,
    onClick: () -> Unit,
    actions: @Composable () -> Unit,
) {
    // The hover wash is painted behind the row content as a background modifier.
    val source = remember { MutableInteractionSource() }
    // Hover is read from the same interaction source handed to clickable. Because indication is
    // null, the rowFill background is the only visual response.
    val hovered by source.collectIsHoveredAsState()
    val colors = JewelTheme.globalColors
    Column {
        // The background comes after clickable and before padding, so the hover wash covers the
        // whole row width, horizontal padding included.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick,
                )
                .background(InteractionFill.rowFill(hovered))
                .heightIn(min = ChangesTabDefaults.FileRowHeight)
                .padding(horizontal = DisclosureTabDefaults.contentHorizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge takes only the created flag, so every file that was not created shows the
            // modified style.
            ChangeBadge(created = file.created)
            Spacer(Modifier.width(ChangesTabDefaults.FileRowIconSpacing))
            // Diff-row names are document paths and numeric counters, not app-language chrome, so they
            // render raw.
            BasicText(
                text = rawText(file.documentPath.fileName.toString()),
                modifier = Modifier.weight(1f),
                style = LocalTextStyle.current.copy(color = colors.outlines.focused),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The fixed width plus end alignment lines up the right edges of all added counters
            // down the list.
            BasicText(
                text = rawText("+${file.addedLines}"),
                modifier = Modifier.width(addedColumnWidth),
                style = LocalTextStyle.current.copy(
                    color = ChangesTabDefaults.AddedForeground,
                    textAlign = TextAlign.End,
                ),
                maxLines = 1,
            )
            // The padding comes before width, so countGap is added outside the measured column
            // width rather than taken from it.
            BasicText(
                text = rawText("−${file.removedLines}"),
                modifier = Modifier
                    .padding(start = ChangesTabDefaults.CountGap)
                    .width(removedColumnWidth),
                style = LocalTextStyle.current.copy(
                    color = ChangesTabDefaults.RemovedForeground,
                    textAlign = TextAlign.End,
                ),
                maxLines = 1,
            )
            // Per-file actions come after the counters and take whatever width they need at the
            // row's end.
            actions()
        }
        // Every row, including the last, draws a thin divider below it at half the normal border
        // alpha.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(DisclosureTabDefaults.dividerThickness)
                .background(colors.borders.normal.copy(alpha = 0.5f)),
        )
    }
}

@Composable
private fun ChangeBadge(created: Boolean) {
    // One color serves both uses: the label draws in full strength and the badge fill in the same
    // color at 0.16 alpha.
    val color = if (created) ChangesTabDefaults.CreatedBadgeForeground else ChangesTabDefaults.ModifiedBadgeForeground
    Box(
        Modifier
            .size(ChangesTabDefaults.FileIconSize)
            .clip(ChangesTabDefaults.BadgeShape)
            .background(color.copy(alpha = ChangesTabDefaults.BadgeBackgroundAlpha)),
        contentAlignment = Alignment.Center,
    ) {
        // The label comes from the string resources and is kept to one line, so it must fit inside
        // the fixed badge size.
        BasicText(
            text = stringResource(
                if (created) "prompt.changes.badge.created" else "prompt.changes.badge.modified",
            ),
            style = LocalTextStyle.current.copy(
                color = color,
                fontSize = ChangesTabDefaults.BadgeFontSize,
                fontWeight = FontWeight.Bold,
            ),
            maxLines = 1,
        )
    }
}
