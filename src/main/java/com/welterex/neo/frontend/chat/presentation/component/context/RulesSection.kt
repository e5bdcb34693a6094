/*
 * Builds the "Rules" tab. RulesSection passes the rules wording, the test tags and
 * NativeConfigDomain.Rules to the shared InventorySection. RuleRows draws one file row per rule,
 * or an empty-state note. Each row's title joins the rule's file name with a localized note on how
 * that rule is loaded.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.plugin.backend.facade.inventory.Rules
import com.welterex.neo.plugin.backend.facade.rules.Rule
import com.welterex.neo.plugin.backend.facade.rules.RuleLoad
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

/**
 * The "Rules" tab body: the rule files and which conditions load each.
 */
@Composable
fun RulesSection(
    state: InventoryState,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    config: ConfigEditUiState? = null,
    onAction: (AgentContextAction) -> Unit = {}
) = InventorySection(
    RULES_TEXT,
    RULES_TAGS,
    state,
    onOpen,
    modifier,
    config,
    onAction,
    NativeConfigDomain.Rules
)

/** The rules list: one compact row per rule, or a quiet note when there are none. */
@Composable
fun RuleRows(rows: Rules, onOpen: (String) -> Unit) {
    // An empty rules list shows the note instead of an empty column.
    if (rows.rules.isEmpty()) {
        // This note uses RULES_NOTE_TEST_TAG, the same tag that RULES_TAGS hands to the shared
        // section for its own note.
        InventoryNote(stringResource("context.rules.empty"), RULES_NOTE_TEST_TAG)
    } else {
        rows.rules.forEach { RuleRow(it, onOpen) }
    }
}

/** One rule file, laid out and opening on the shared file-row scaffolding. */
@Composable
private fun RuleRow(rule: Rule, onOpen: (String) -> Unit) {
    // The path is turned into a string once and reused for both path arguments of the row.
    val path = rule.path.toString()
    InventoryFileRow(title(rule), path, path, RULES_ROW_TEST_TAG, onOpen)
}

/** The file name, plus a note of which conditions pull it into context. */
@Composable
private fun title(rule: Rule): String {
    // Falls back to the whole path when it has no file-name element. For example,
    // "/a/rules/style.md" gives "style.md", while a bare root path gives its full string.
    val name = rule.path.fileName?.toString() ?: rule.path.toString()
    // The when is exhaustive over the load kinds. Globs are joined with joinToString's default ",
    // ", so ["*.kt", "*.kts"] becomes "*.kt, *.kts". The nested and imported cases show only the
    // last name of the directory or parent path.
    return when (val load = rule.load) {
        // A rule that always loads has no condition to describe, so only its name is shown.
        RuleLoad.Always -> rawText(name)
        is RuleLoad.Globs -> stringResource("context.rules.loadGlobs", name, load.globs.joinToString())
        is RuleLoad.NestedDirectory ->
            stringResource("context.rules.loadNested", name, load.directory.fileName.toString())
        is RuleLoad.Imported ->
            stringResource("context.rules.loadImported", name, load.parent.fileName.toString())
    }
}

// ----- Section presentation. -----

private val RULES_TEXT = InventorySectionText(
    UiText.Resource("context.rules.notSupported"),
    UiText.Resource("context.rules.unavailable")
)

// ----- Test tags. -----

const val RULES_REFRESH_TEST_TAG = "rulesRefresh"
/**
 * Given to every rule row, so tests find rows by this one shared tag.
 */
const val RULES_ROW_TEST_TAG = "ruleRow"
const val RULES_NOTE_TEST_TAG = "rulesNote"

/** The shared inventory-section tags for the rules tab. */
internal val RULES_TAGS = InventorySectionTags(
    RULES_REFRESH_TEST_TAG,
    "rulesRefreshSpinner",
    RULES_NOTE_TEST_TAG,
    "rulesSkeletonRow"
)
