/*
 * UI tests match these tag strings exactly, so renaming one breaks those lookups.
 */
package com.welterex.neo.frontend.account.presentation.theme

/** Stable `testTag`s for the offline guide (token field + result label). */
object OfflineGuideTestTags {
    const val TOKEN = "offlineGuide.token"
    const val RESULT = "offlineGuide.result"
}
