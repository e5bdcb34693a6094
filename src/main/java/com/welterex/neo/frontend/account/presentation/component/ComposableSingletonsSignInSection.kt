/*
 * Provides one cached composable lambda that renders the localized sign-in header text, looked up
 * by its string key on each composition.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

/**
 * Lambda-singletons for the sign-in section call-sites. See [`ComposableSingletons$OfflineGuideKt`]
 * for the rationale; the same pattern applies here (stateless composable function-type parameters
 * get hoisted into a cached singleton so recompositions don't allocate new Function instances).
 */
internal object `ComposableSingletons$SignInSectionKt` {
    /**
     * Takes no parameters, so one instance can serve every call site that needs this header label.
     */
    internal val `lambda$1803804442`: @Composable () -> Unit =
        @Composable { Text(stringResource("account.header.signIn")) }
}
