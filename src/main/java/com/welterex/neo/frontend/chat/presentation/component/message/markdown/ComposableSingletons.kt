/*
 * Holds fixed composable lambdas, one per heading level plus one for tables. Each takes the
 * MarkdownComponentModel supplied by the markdown renderer and forwards its content, node and
 * matching typography style to the chat-specific heading or table composable.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.runtime.Composable
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import org.intellij.markdown.MarkdownTokenTypes

/**
 * Because these are object fields, each lambda is created once and the same instance is reused
 * wherever it is referenced.
 */
internal object ComposableSingletons {

    /**
     * Each ATX heading level uses the typography slot with the same number, so a level-three
     * heading gets h3.
     */
    internal val chatHeadingH1: @Composable (MarkdownComponentModel) -> Unit =
        { model -> ChatMarkdownHeading(model, model.typography.h1) }
    internal val chatHeadingH2: @Composable (MarkdownComponentModel) -> Unit =
        { model -> ChatMarkdownHeading(model, model.typography.h2) }
    internal val chatHeadingH3: @Composable (MarkdownComponentModel) -> Unit =
        { model -> ChatMarkdownHeading(model, model.typography.h3) }
    internal val chatHeadingH4: @Composable (MarkdownComponentModel) -> Unit =
        { model -> ChatMarkdownHeading(model, model.typography.h4) }
    internal val chatHeadingH5: @Composable (MarkdownComponentModel) -> Unit =
        { model -> ChatMarkdownHeading(model, model.typography.h5) }
    internal val chatHeadingH6: @Composable (MarkdownComponentModel) -> Unit =
        { model -> ChatMarkdownHeading(model, model.typography.h6) }
    /**
     * Setext headings only have two levels. These variants also pass
     * MarkdownTokenTypes.SETEXT_CONTENT as the token to render, an argument the ATX variants leave
     * out.
     */
    internal val setextHeadingH1: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            ChatMarkdownHeading(
                model,
                model.typography.h1,
                MarkdownTokenTypes.SETEXT_CONTENT,
            )
        }
    internal val setextHeadingH2: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            ChatMarkdownHeading(
                model,
                model.typography.h2,
                MarkdownTokenTypes.SETEXT_CONTENT,
            )
        }

    /**
     * Passes the whole source string together with the table node, because AST nodes hold offsets
     * into that string rather than text.
     */
    internal val chatTable: @Composable (MarkdownComponentModel) -> Unit =
        { model ->
            ChatMarkdownTable(
                content = model.content,
                node = model.node,
                style = model.typography.table,
            )
        }
}
