/*
 * Renders the skills part of the agent context inventory by handing skill-specific texts, test
 * tags and the Skills config domain to the generic InventorySection. It also supplies the row
 * content for a loaded Skills list, where each row opens its skill's file path through onOpen.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.plugin.backend.facade.inventory.Skills
import com.welterex.neo.plugin.backend.facade.skills.Skill
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.stringResource

@Composable
fun SkillsSection(
    state: InventoryState,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    config: ConfigEditUiState? = null,
    onAction: (AgentContextAction) -> Unit = {},
) {
    // Only the text, tags and domain are fixed here; the other arguments are passed through
    // unchanged.
    InventorySection(
        text = SKILLS_TEXT,
        tags = SKILLS_TAGS,
        state = state,
        onOpen = onOpen,
        modifier = modifier,
        config = config,
        onAction = onAction,
        domain = NativeConfigDomain.Skills,
    )
}

@Composable
fun SkillRows(rows: Skills, onOpen: (String) -> Unit) {
    // An empty list shows one note, tagged with the same note tag the section uses, instead of
    // zero rows.
    if (rows.skills.isEmpty()) {
        InventoryNote(stringResource("context.skills.empty"), SKILLS_NOTE_TEST_TAG)
    } else {
        rows.skills.forEach { skill -> SkillRow(skill, onOpen) }
    }
}

@Composable
private fun SkillRow(skill: Skill, onOpen: (String) -> Unit) {
    InventoryFileRow(
        title = skill.name,
        detail = skill.description,
        path = skill.path.toString(),
        rowTestTag = SKILLS_ROW_TEST_TAG,
        onOpen = onOpen,
    )
}

/**
 * These are separate messages for an unsupported inventory and for a failed load.
 */
private val SKILLS_TEXT = InventorySectionText(
    notSupported = UiText.Resource("context.skills.notSupported"),
    unavailable = UiText.Resource("context.skills.unavailable"),
)

const val SKILLS_REFRESH_TEST_TAG = "skillsRefresh"

const val SKILLS_ROW_TEST_TAG = "skillRow"

const val SKILLS_NOTE_TEST_TAG = "skillsNote"

internal val SKILLS_TAGS = InventorySectionTags(
    refresh = SKILLS_REFRESH_TEST_TAG,
    spinner = "skillsRefreshSpinner",
    note = SKILLS_NOTE_TEST_TAG,
    skeleton = "skillsSkeletonRow",
)
