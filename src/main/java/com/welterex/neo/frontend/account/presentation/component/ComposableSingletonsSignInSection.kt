/*
 * The sign-in button's content: the localized sign-in header text, looked up by its string key
 * on each composition. (A plain top-level value: the compiler generates its own
 * ComposableSingletons class under the name this once had.)
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

internal val SignInButtonContent: @Composable () -> Unit =
    @Composable { Text(stringResource("account.header.signIn")) }
