/*
 * Holds shared composable lambdas for the review comment card: a placeholder text, a one-line
 * Cancel label that never wraps, and a delete button that takes its click callback as a parameter.
 * Each is built once, and @JvmField exposes it as a static field, so callers reuse the same
 * instance.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal object ReviewCommentCardComposableSingletons {
    @JvmField
    val placeholderLabel: @Composable (() -> Unit) = @Composable {
        Text(stringResource("review.editor.placeholder"))
    }

    @JvmField
    val cancelLabel: @Composable (() -> Unit) = @Composable {
        Text(stringResource("review.editor.cancel"), softWrap = false, maxLines = 1)
    }

    @JvmField
    val deleteButton: @Composable ((() -> Unit) -> Unit) = @Composable { onClick ->
        CardHeaderButton(
            key = AllIconsKeys.General.Delete,
            label = stringResource("review.comment.delete"),
            onClick = onClick,
        )
    }
}
