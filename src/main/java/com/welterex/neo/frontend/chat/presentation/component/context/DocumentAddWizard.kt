/*
 * Renders an inline wizard that creates a rule or skill: a closed add pill, then a name field,
 * then a layer choice, then an adding label. The caller owns the state. Each step only reads the
 * current DocumentAddStatus and reports user input as DocumentAddIntent values, which are wrapped
 * into AddDocument actions for the given domain. The name text lives in a local TextFieldState
 * shared between the wizard and NameStep. A name problem is shown under the row only while the
 * naming step is active. Each step asks for keyboard focus when it appears, and Escape cancels
 * from either the name or the scope step.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys

import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddIntent
import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddStatus
import com.welterex.neo.frontend.chat.domain.model.config.DocumentNameProblem
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * The name-then-scope wizard for creating a rule or skill, rendered in place of
 * the add affordance: typing a name, then choosing a layer.
 *
 * Driven by [DocumentAddStatus]: this composable renders the active step and
 * sends [AgentContextAction.AddDocument] intents. The name field's text is held
 * locally while the naming step is active.
 */
@Composable
public fun DocumentAddWizard(
    domain: NativeConfigDomain,
    status: DocumentAddStatus,
    onAction: (AgentContextAction) -> Unit,
) {
    // Every step sends through this one lambda, so the domain is attached in a single place.
    // Keying remember on onAction and domain rebuilds the lambda only when one of them changes.
    val send: (DocumentAddIntent) -> Unit = remember(onAction, domain) {
        { onAction(AgentContextAction.AddDocument(domain, it)) }
    }
    // Recreated whenever the wizard enters or leaves the naming step.
    val field = remember(status is DocumentAddStatus.Naming) {
        // The key is a Boolean, so new Naming statuses with a different name or problem keep the
        // same field and the user's typing. The name from status is copied in only when the naming
        // step is entered, for example when coming back from scoping.
        TextFieldState((status as? DocumentAddStatus.Naming)?.name ?: "")
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(AgentContextDefaults.RowHeight),
            horizontalArrangement = Arrangement.spacedBy(AgentContextDefaults.ControlSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This when covers every status, and each branch fills the same fixed-height row, so
            // switching steps never changes the row's height.
            when (status) {
                DocumentAddStatus.Closed -> AddPill(
                    label = addLabel(domain),
                    testTag = "configAddOpen",
                    onClick = { send(DocumentAddIntent.Open) },
                )

                is DocumentAddStatus.Naming -> NameStep(domain, field, send)

                is DocumentAddStatus.Scoping -> ScopeStep(status.layer, send)

                is DocumentAddStatus.Adding -> RowLabel(
                    text = stringResource("context.document.adding"),
                    severity = Severity.Neutral,
                    working = true,
                )
            }
        }

        // For any status other than Naming this is null, so the problem line can only appear
        // during the naming step.
        val naming = status as? DocumentAddStatus.Naming
        val problem = naming?.problem
        // The field text is trimmed before comparing. If the problem was for "notes", a field
        // holding "notes " still shows it, while "notesx" hides it until the next Name intent is
        // answered.
        if (naming != null && problem != null && naming.name == field.text.toString().trim()) {
            // Shown only while the field still holds the name the problem refers to.
            RowLabel(
                text = nameProblemText(domain, problem),
                severity = Severity.Error,
                modifier = Modifier.testTag(DOCUMENT_ADD_PROBLEM_TEST_TAG),
            )
        }
    }
}

/**
 * The focused name step: a bare text field followed by back and next icon
 * buttons. Enter advances, Escape cancels the wizard.
 */
@Composable
private fun RowScope.NameStep(
    domain: NativeConfigDomain,
    field: TextFieldState,
    send: (DocumentAddIntent) -> Unit,
) {
    // The field must actually hold keyboard focus to type into, so ask for it
    // when the step opens.
    val focus = remember { FocusRequester() }

    // Keyed on Unit, this runs once each time the step enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        focus.requestFocus()
    }

    // Enter and the forward button share this lambda, so both send the same Name intent with the
    // raw, untrimmed field text.
    val next = { send(DocumentAddIntent.Name(field.text.toString())) }
    val contentColor = LocalContentColor.current

    // The field grows into whatever the row has.
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
        // The hint sits in the same Box as the field and is drawn under it, only while the field
        // is empty.
        if (field.text.isEmpty()) {
            ConfigPillLabel(nameHint(domain))
        }
        BasicTextField(
            state = field,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .testTag(DOCUMENT_ADD_FIELD_TEST_TAG)
                .onPreviewKeyEvent { event ->
                    when {
                        // Only key-down is acted on, so one press of Enter or Escape sends one
                        // intent and not a second one on key-up.
                        event.type != KeyEventType.KeyDown -> false
                        // Returning true consumes the key, so the single-line field never receives
                        // the Enter itself.
                        event.key == Key.Enter -> {
                            next()
                            true
                        }

                        // Escape cancels the whole wizard, while the back button below sends Back
                        // instead.
                        event.key == Key.Escape -> {
                            send(DocumentAddIntent.Cancel)
                            true
                        }

                        else -> false
                    }
                },
            textStyle = LocalTextStyle.current.copy(
                color = contentColor,
                fontSize = AgentContextDefaults.RowFontSize,
            ),
            lineLimits = TextFieldLineLimits.SingleLine,
            cursorBrush = SolidColor(contentColor),
        )
    }

    // The back button sends a Back intent. How far the wizard steps back is decided by whoever
    // handles that intent.
    RowIconButton(
        icon = AllIconsKeys.Actions.Back,
        contentDescription = stringResource("context.document.back"),
        onClick = { send(DocumentAddIntent.Back) },
    )

    RowIconButton(
        icon = AllIconsKeys.Actions.Forward,
        contentDescription = stringResource("context.document.next"),
        onClick = next,
        modifier = Modifier.testTag(DOCUMENT_ADD_NEXT_TEST_TAG),
    )
}

/**
 * The layer step: the choice arrives focused, and Escape is caught on the
 * surrounding box so that it cancels the wizard.
 */
@Composable
private fun RowScope.ScopeStep(
    layer: ConfigLayer,
    send: (DocumentAddIntent) -> Unit,
) {
    // This is a separate requester from the name step's, because this step focuses the surrounding
    // Box rather than a text field.
    val focus = remember { FocusRequester() }

    LaunchedEffect(Unit) {
        focus.requestFocus()
    }

    // focusable lets the Box itself hold focus, and focusRequester is placed before it so the
    // request reaches that focus target. Without either, the step would open unfocused and Escape
    // would not be seen.
    Box(
        modifier = Modifier
            .weight(1f)
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                when {
                    // Only an Escape key-down is consumed. Every other key returns false and
                    // passes on to the choice inside.
                    event.type == KeyEventType.KeyDown && event.key == Key.Escape -> {
                        send(DocumentAddIntent.Cancel)
                        true
                    }

                    else -> false
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The highlighted option is the layer from the current Scoping status. Picking one sends a
        // Scope intent and does not change this selection locally.
        ConfigChoice(
            options = LAYERS,
            selected = layer,
            label = ::layerLabel,
            testTag = ::documentAddScopeTag,
            onSelect = { send(DocumentAddIntent.Scope(it)) },
        )
    }

    RowIconButton(
        icon = AllIconsKeys.Actions.Back,
        contentDescription = stringResource("context.document.back"),
        onClick = { send(DocumentAddIntent.Back) },
    )
}

@Composable
private fun nameHint(domain: NativeConfigDomain): String {
    // Any domain other than Skills gets the rule wording, and the same split is used by
    // nameProblemText and addLabel.
    return if (domain == NativeConfigDomain.Skills) {
        stringResource("context.skill.nameHint")
    } else {
        stringResource("context.rule.nameHint")
    }
}

@Composable
private fun nameProblemText(
    domain: NativeConfigDomain,
    problem: DocumentNameProblem,
): String {
    // Missing and Invalid map to fixed resource strings. A Refused problem shows its failure
    // detail as raw text, without translation.
    return when (problem) {
        DocumentNameProblem.Missing -> stringResource("context.document.nameRequired")
        DocumentNameProblem.Invalid -> {
            if (domain == NativeConfigDomain.Skills) {
                stringResource("context.skill.nameInvalid")
            } else {
                stringResource("context.rule.nameInvalid")
            }
        }

        is DocumentNameProblem.Refused -> rawText(problem.failure.detail)
    }
}

@Composable
private fun addLabel(domain: NativeConfigDomain): String {
    return if (domain == NativeConfigDomain.Skills) {
        stringResource("context.skill.add")
    } else {
        stringResource("context.rule.add")
    }
}

/**
 * Built once, in the declaration order of ConfigLayer, so the choice lists the layers in that
 * order.
 */
private val LAYERS: ImmutableList<ConfigLayer> = ConfigLayer.entries.toImmutableList()

/**
 * This when has no else branch, so adding a ConfigLayer entry stops compiling until it gets a
 * label here.
 */
private fun layerLabel(layer: ConfigLayer): UiText = when (layer) {
    ConfigLayer.Project -> UiText.Resource("context.layer.project")
    ConfigLayer.Global -> UiText.Resource("context.layer.global")
}

/**
 * These tags are public so tests can find the field, the next button and the problem line.
 */
public const val DOCUMENT_ADD_FIELD_TEST_TAG: String = "documentAddField"

public const val DOCUMENT_ADD_NEXT_TEST_TAG: String = "documentAddNext"

public const val DOCUMENT_ADD_PROBLEM_TEST_TAG: String = "documentAddProblem"

/**
 * The tag is built from the enum name, for example Project gives "documentAddScope:Project", so
 * renaming an entry changes its tag.
 */
public fun documentAddScopeTag(layer: ConfigLayer): String = "documentAddScope:${layer.name}"
