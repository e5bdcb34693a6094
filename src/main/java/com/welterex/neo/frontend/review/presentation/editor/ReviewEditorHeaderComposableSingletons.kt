/*
 * Holds shared composable lambdas for the review editor header: a delete-all icon button and text
 * labels for delete-all, previous, next and send-all. Each is built once and exposed as a static
 * field, so callers always get the same instance.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal object ReviewEditorHeaderComposableSingletons {
    /**
     * The tooltip field is read only when this lambda runs, which is after the object has finished
     * initializing, so declaring it further down is fine. Setting focusable = false keeps the
     * button out of keyboard focus.
     */
    @JvmField
    val deleteAllButton: @Composable ((() -> Unit) -> Unit) = @Composable { onClick ->
        IconActionButton(
            key = AllIconsKeys.General.Delete,
            contentDescription = stringResource("review.header.deleteAll"),
            onClick = onClick,
            focusable = false,
            tooltip = deleteAllLabel,
        )
    }

    @JvmField
    val deleteAllLabel: @Composable (() -> Unit) = @Composable {
        Text(stringResource("review.header.deleteAll"))
    }

    @JvmField
    val previousLabel: @Composable (() -> Unit) = @Composable {
        Text(stringResource("review.header.previous"))
    }

    @JvmField
    val sendAllLabel: @Composable (() -> Unit) = @Composable {
        Text(stringResource("review.header.sendAll"))
    }

    @JvmField
    val nextLabel: @Composable (() -> Unit) = @Composable {
        Text(stringResource("review.header.next"))
    }
}
