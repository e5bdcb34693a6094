/*
 * Renders a numbered setup guide for the Jewel UI. SetupSteps stacks the steps in a full-width
 * column. Each SetupStep places a round badge beside a title, an optional detail line and caller
 * content. CommandBlock and CodeBlock supply that content as framed, copyable text, and both share
 * the private CopyFrame, which draws the panel and border and keeps the copy button at the
 * trailing edge. No state is held here: copying is left to the caller through onCopy, and every
 * part carries a setupSteps test tag for UI tests.
 */
package com.welterex.neo.ui.foundation.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.HeadingStyle
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A numbered walkthrough: a full-width column of steps spaced by [SetupStepsDefaults.stepSpacing].
 * Steps are supplied by composing [SetupStep], [CommandBlock], and [CodeBlock] inside [content].
 */
@Composable
fun SetupSteps(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so fillMaxWidth is applied on top of whatever it sets.
    // Spacing goes only between children, so a single step gets no extra gap.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SetupStepsDefaults.stepSpacing),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * One step inside [SetupSteps]: its index (or a check once [done]), a title, an optional detail
 * line, then whatever [content] follows — a [CommandBlock], a [CodeBlock], or nothing.
 */
@Composable
@Suppress("LambdaParameterInRestartableComposable")
fun SetupStep(
    number: Int,
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
    done: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The tag is added after the caller's modifier, so every step can be found as setupSteps.step
    // whatever modifier is passed.
    Row(
        modifier = modifier.fillMaxWidth().testTag("setupSteps.step"),
        horizontalArrangement = Arrangement.spacedBy(SetupStepsDefaults.markGap),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge is measured first at its fixed size, and the weighted column then takes the
        // remaining width, so a long title wraps instead of pushing the badge aside.
        StepMark(number, done)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(SetupStepsDefaults.bodySpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, modifier = Modifier.testTag("setupSteps.title"), style = HeadingStyle.subsection)
            // A null detail emits nothing, so no bodySpacing gap appears between title and
            // content; an empty string still adds an empty line and its gap.
            if (detail != null) {
                Text(
                    text = detail,
                    modifier = Modifier.testTag("setupSteps.detail"),
                    color = JewelTheme.globalColors.text.info,
                )
            }
            // Content runs inside the same spaced column, so a CommandBlock placed here sits
            // bodySpacing below the title or detail.
            content()
        }
    }
}

/** The glyph a command line is prefixed with. */
val CommandPrompt.glyph: String
    get() = when (this) {
        // The when has no else branch, so adding a CommandPrompt value fails to compile until it
        // is given a glyph here.
        CommandPrompt.SHELL -> "$"
        CommandPrompt.AGENT -> ">"
    }

/**
 * A framed list of command lines, each shown as its prompt glyph followed by the command text,
 * with a copy button beside them.
 */
@Composable
fun CommandBlock(
    lines: ImmutableList<CommandLine>,
    onCopy: () -> Unit,
    copyDescription: String,
    modifier: Modifier = Modifier,
) {
    CopyFrame(onCopy, copyDescription, modifier.testTag("setupSteps.command")) {
        // Each CommandLine becomes its own row, in list order; an empty list leaves a frame
        // holding only its padding and the copy button.
        lines.forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(SetupStepsDefaults.promptGap),
                verticalAlignment = Alignment.Top,
            ) {
                // The glyph is coloured as info text and tagged setupSteps.prompt, so it reads,
                // and can be tested, apart from the command text beside it.
                Text(
                    text = rawText(line.prompt.glyph),
                    modifier = Modifier.testTag("setupSteps.prompt"),
                    color = JewelTheme.globalColors.text.info,
                    style = JewelTheme.editorTextStyle,
                )
                Text(text = rawText(line.text), style = JewelTheme.editorTextStyle)
            }
        }
    }
}

/** A code block, rendered verbatim in the editor text style, with a copy button beside it. */
@Composable
fun CodeBlock(
    code: String,
    onCopy: () -> Unit,
    copyDescription: String,
    modifier: Modifier = Modifier,
) {
    CopyFrame(onCopy, copyDescription, modifier.testTag("setupSteps.code")) {
        // The code string is shown in the editor font, so its line breaks and spacing appear as
        // written.
        Text(text = code, style = JewelTheme.editorTextStyle)
    }
}

/**
 * The block frame: panel fill and a hairline border in [SetupStepsDefaults.commandShape], with the
 * content taking the remaining width beside a trailing [CopyButton].
 */
@Composable
private fun CopyFrame(
    onCopy: () -> Unit,
    copyDescription: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Background and border come before padding in the chain, so the fill and hairline cover the
    // whole block and the padding insets only the content. With the defaults, the border sits at
    // the outer edge and the text starts commandHorizontalPadding inside it.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(JewelTheme.globalColors.panelBackground, SetupStepsDefaults.commandShape)
            .border(1.dp, JewelTheme.globalColors.borders.normal, SetupStepsDefaults.commandShape)
            .padding(
                horizontal = SetupStepsDefaults.commandHorizontalPadding,
                vertical = SetupStepsDefaults.commandVerticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(SetupStepsDefaults.commandSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes all width left after the copy button, which keeps the button
        // at the trailing edge. Centred vertical alignment keeps the button level with the middle
        // of a multi-line block.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, content = content)
        CopyButton(onCopy = onCopy, contentDescription = copyDescription, modifier = Modifier.testTag("setupSteps.copy"))
    }
}

/** The step's badge: the number on a tinted [NeoColors] disc, or a check once it is [done]. */
@Composable
private fun StepMark(number: Int, done: Boolean) {
    // One Info tint serves both the disc, at 12 percent alpha, and the number or check drawn on
    // it.
    val tint = NeoColors.of(Severity.Info)
    // The test tag follows done, so tests can tell finished steps (setupSteps.done) from pending
    // ones (setupSteps.mark).
    Box(
        modifier = Modifier
            .testTag(if (done) "setupSteps.done" else "setupSteps.mark")
            .size(SetupStepsDefaults.markSize)
            .background(tint.copy(alpha = SetupStepsDefaults.MarkFillAlpha), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (done) {
            Icon(
                key = AllIconsKeys.Actions.Checked,
                contentDescription = stringResource("foundation.step.done"),
                modifier = Modifier.size(SetupStepsDefaults.checkSize),
                tint = tint,
            )
        } else {
            // The number is shown through toString with no range check, so 3 shows as "3" and zero
            // or negative values appear unchanged.
            Text(
                text = rawText(number.toString()),
                color = tint,
                fontSize = SetupStepsDefaults.markTextSize,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
