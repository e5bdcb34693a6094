/*
 * Composable lambdas for the offline guide's remove action and paste placeholder; the button
 * lambda reuses the remove-label lambda as its content, so both remove controls render the same
 * localized string. (Plain top-level values: the compiler generates its own ComposableSingletons
 * classes under the names these once had.)
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

internal val RemoveTokenLabel: @Composable () -> Unit =
    @Composable { Text(stringResource("account.offline.remove")) }

/** Takes the click handler as its only argument and forwards it unchanged to the Link. */
internal val RemoveTokenLink: @Composable (onClick: () -> Unit) -> Unit =
    @Composable { onClick -> Link(text = stringResource("account.offline.remove"), onClick = onClick) }

/** Shows [RemoveTokenLabel], the same remove label as the Link variant. */
internal val RemoveTokenButton: @Composable (onClick: () -> Unit) -> Unit =
    @Composable { onClick -> OutlinedButton(onClick = onClick) { RemoveTokenLabel() } }

internal val TokenPastePlaceholder: @Composable () -> Unit =
    @Composable { Text(stringResource("account.offline.pastePlaceholder")) }
