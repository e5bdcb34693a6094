/*
 * Supplies cached composable lambdas for the offline guide's remove action and paste placeholder;
 * the button lambda reuses the remove-label lambda as its content, so both remove controls render
 * the same localized string.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Lambda-singletons for composable function-type parameters used in the offline guide.
 *
 * Each stateless call-site lambda is hoisted into a cached singleton so recompositions reuse the
 * same Function instance instead of allocating a new lambda literal.
 */
internal object `ComposableSingletons$OfflineGuideKt` {
    internal val `lambda$-1049481614`: @Composable () -> Unit =
        @Composable { Text(stringResource("account.offline.remove")) }

    /**
     * Takes the click handler as its only argument and forwards it unchanged to the Link.
     */
    internal val `lambda$2022536453`: @Composable (onClick: () -> Unit) -> Unit =
        @Composable { onClick -> Link(text = stringResource("account.offline.remove"), onClick = onClick) }

    /**
     * Reads `lambda$-1049481614` when invoked, so the button shows the same remove label as the
     * Link variant.
     */
    internal val `lambda$583704043`: @Composable (onClick: () -> Unit) -> Unit =
        @Composable { onClick -> OutlinedButton(onClick = onClick, content = `lambda$-1049481614`) }

    internal val `lambda$-1334443265`: @Composable () -> Unit =
        @Composable { Text(stringResource("account.offline.pastePlaceholder")) }
}
