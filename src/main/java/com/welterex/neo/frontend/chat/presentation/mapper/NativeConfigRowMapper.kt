/*
 * Builds the render state of one native config row from the item, its domain and any staged edit
 * for it. The listed flag is computed first, and everything else is derived from it: the status
 * dot and own label, the in-flight toggle value, and the warning shown when a requested toggle did
 * not take effect. MCP items get their dot and label from approval and runtime state. Other kinds
 * get no dot, and at most a note that they are off globally. The change, removal and
 * refused-removal state all come from the single optional edit, so a null edit yields an idle,
 * unchanged row.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import com.welterex.neo.frontend.chat.domain.model.config.removeKey
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowLabel
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowStatus
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowUiState
import com.welterex.neo.plugin.engine.api.nativeconfig.Application
import com.welterex.neo.plugin.engine.api.nativeconfig.ApplicationState
import com.welterex.neo.plugin.engine.api.nativeconfig.ConfigLayer
import com.welterex.neo.plugin.engine.api.nativeconfig.McpApproval
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRuntimeState
import com.welterex.neo.plugin.engine.api.nativeconfig.McpRuntimeStatus
import com.welterex.neo.plugin.engine.api.nativeconfig.McpStanding
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Maps native config state into one row: whether the capability is listed, and a status label
 * when it is not behaving as asked. The wording is `config.row.*`; failure details surface
 * verbatim through [UiText.Raw].
 *
 * Label resolution order: a pending or finished removal, then the toggle's change status, then
 * a mismatch between the requested and the resulting state, then the row's own label.
 */

/** Resource keys for the fixed row labels. */
private val NEEDS_APPROVAL = UiText.Resource("config.row.needsApproval")
private val DENIED = UiText.Resource("config.row.denied")
private val OFF_GLOBALLY = UiText.Resource("config.row.offGlobally")
private val SAVING = UiText.Resource("config.row.saving")
private val REMOVING = UiText.Resource("config.row.removing")
private val APPLYING = UiText.Resource("config.row.applying")
private val APPLIES_ON_NEXT_TURN = UiText.Resource("config.row.nextTurn")
private val DEFERRED = UiText.Resource("config.row.deferred")

/**
 * Maps one [item] of [domain] plus the staged [edit] for that row (null when there is none) to
 * its row state.
 */
fun nativeConfigRow(
    domain: NativeConfigDomain,
    item: NativeConfigItem,
    edit: ConfigEditUiState?,
): NativeConfigRowUiState {
    // For MCP this is the reported standing (or `effective`); for every other domain it depends on
    // the project layer alone.
    val listed = enabled(domain, item)
    // The toggle and the removal are tracked under different keys of the same edit, so one row can
    // have both a save and a removal in progress; with no edit both read as Idle.
    val status = edit?.statusOf(item.id) ?: ConfigChangeStatus.Idle
    val removal = edit?.statusOf(removeKey(item.id)) ?: ConfigChangeStatus.Idle
    val asked = edit?.requested?.get(item.id)
    val busy = status is ConfigChangeStatus.InFlight
    // While a save is in flight the switch shows the requested value instead of snapping back.
    // Example: listed false, asked true, InFlight gives shown true; once the status leaves
    // InFlight, shown is `listed` again.
    val shown = if (busy && asked != null) asked else listed

    // The global-off note is dropped for unlisted rows, so a row turned off in the project layer
    // never also says it is off globally.
    val (dot, ownLabel) = when (val detail = item.detail) {
        is NativeConfigItemDetail.Mcp -> mcpStatus(item, detail, listed)
        else -> null to globalOffLabel(item).takeIf { listed }
    }
    // The fallen-back "kept" label never stacks on the change labels above it.
    val label = removal.changeLabel(REMOVING)
        ?: status.changeLabel(SAVING)
        ?: keptLabel(item, asked, listed)
        ?: ownLabel

    // `canRemove` turns false as soon as the edit records a refused removal for this id, even if
    // the item itself is removable.
    return NativeConfigRowUiState(
        status = dot,
        enabled = shown,
        detail = detailText(item.detail),
        label = label,
        busy = busy,
        removing = removal is ConfigChangeStatus.InFlight,
        problems = item.problems,
        removable = item.removable && edit?.removalRefused?.contains(item.id) != true,
    )
}

/**
 * The label for one toggle's change status: in-flight copy while saving, the failure detail when
 * the save failed, and the application state once it was applied; null when idle.
 */
fun configChangeLabel(status: ConfigChangeStatus): NativeConfigRowLabel? =
    status.changeLabel(inFlight = SAVING)

/**
 * Applied delegates to the deferral label, which is null for a fully applied change, so the
 * caller's `?:` chain falls through to the kept and own labels.
 */
private fun ConfigChangeStatus.changeLabel(inFlight: UiText): NativeConfigRowLabel? = when (this) {
    ConfigChangeStatus.Idle -> null
    ConfigChangeStatus.InFlight -> NativeConfigRowLabel(inFlight, Severity.Neutral, working = true)
    is ConfigChangeStatus.Failed -> NativeConfigRowLabel(UiText.Raw(failure.detail), Severity.Error)
    is ConfigChangeStatus.Applied -> application.deferralLabel()
}

/** The application state of a change, with the deferral reason when one is given; `Applied` is silent. */
private fun Application.deferralLabel(): NativeConfigRowLabel? = when (state) {
    // NextTurn is informational and not pending; only Pending shows as still in progress.
    ApplicationState.NextTurn -> NativeConfigRowLabel(APPLIES_ON_NEXT_TURN, Severity.Info)
    ApplicationState.Pending -> NativeConfigRowLabel(APPLYING, Severity.Neutral, working = true)
    // A blank reason counts as absent, so the plain deferred text is used and no empty argument
    // reaches the resource.
    ApplicationState.Deferred -> NativeConfigRowLabel(
        reason?.takeIf { it.isNotBlank() }?.let { UiText.Resource("config.row.deferredBecause", listOf(it)) }
            ?: DEFERRED,
        Severity.Warning,
    )
    ApplicationState.Applied -> null
}

/**
 * Warns when a toggle was requested but the resulting state differs from it, naming the likely
 * cause where one is known.
 */
private fun keptLabel(item: NativeConfigItem, asked: Boolean?, listed: Boolean): NativeConfigRowLabel? {
    // Only a request that disagrees with the result warns. Example: asked true, listed false,
    // approval Required gives `couldNotTurnOn.needsApproval`.
    if (asked == null || asked == listed) return null
    val detail = item.detail as? NativeConfigItemDetail.Mcp
    val key = when {
        detail?.approval == McpApproval.Required ->
            if (asked) "config.row.couldNotTurnOn.needsApproval" else "config.row.couldNotTurnOff.needsApproval"
        // Approval causes are checked before the project layer, so an MCP item that needs approval
        // never gets the project wording.
        detail?.approval == McpApproval.Denied ->
            if (asked) "config.row.couldNotTurnOn.denied" else "config.row.couldNotTurnOff.denied"
        // For non-MCP items listed is false exactly when Project is in `disabledIn`, so a failed
        // turn-on request always takes this branch for them. Only MCP items can reach the generic
        // keys below.
        asked && ConfigLayer.Project in item.disabledIn -> "config.row.couldNotTurnOn.offInProject"
        asked -> "config.row.couldNotTurnOn"
        else -> "config.row.couldNotTurnOff"
    }
    return NativeConfigRowLabel(UiText.Resource(key), Severity.Warning)
}

/**
 * The order of the branches matters. A disabled server shows no approval warning. A required
 * approval only warns while the server is not yet effective. A denial warns whether or not the
 * server is effective. Runtime state is consulted only after the approval checks.
 */
private fun mcpStatus(
    item: NativeConfigItem,
    detail: NativeConfigItemDetail.Mcp,
    enabled: Boolean,
): Pair<NativeConfigRowStatus?, NativeConfigRowLabel?> {
    val runtime = detail.runtime
    return when {
        !enabled -> NativeConfigRowStatus.Off to null
        // Approval is only asked for while the server is not yet effective; a denial always shows.
        !item.effective && detail.approval == McpApproval.Required ->
            NativeConfigRowStatus.NeedsAction to NativeConfigRowLabel(NEEDS_APPROVAL, Severity.Warning)
        detail.approval == McpApproval.Denied ->
            NativeConfigRowStatus.NeedsAction to NativeConfigRowLabel(DENIED, Severity.Warning)
        // An enabled server with no runtime report shows an unknown dot and no label.
        runtime == null -> NativeConfigRowStatus.Unknown to null
        else -> runtime.state.toStatus() to runtime.label()
    }
}

/**
 * NotConnected and Cached share the idle dot; NeedsAuth and Blocked both ask the user to act.
 */
private fun McpRuntimeState.toStatus(): NativeConfigRowStatus = when (this) {
    McpRuntimeState.Connected -> NativeConfigRowStatus.Connected
    McpRuntimeState.NotConnected, McpRuntimeState.Cached -> NativeConfigRowStatus.Idle
    McpRuntimeState.NeedsAuth, McpRuntimeState.Blocked -> NativeConfigRowStatus.NeedsAction
    McpRuntimeState.Failed -> NativeConfigRowStatus.Failed
    McpRuntimeState.Disabled -> NativeConfigRowStatus.Off
    McpRuntimeState.Other -> NativeConfigRowStatus.Unknown
}

/** The runtime state as a label, with the reason when one is given; silent for idle states. */
private fun McpRuntimeStatus.label(): NativeConfigRowLabel? {
    // Blank reasons fall back to the plain key in every branch below.
    val reason = reason?.takeIf { it.isNotBlank() }
    return when (state) {
        McpRuntimeState.Connected -> NativeConfigRowLabel(
            runtimeLabelText(reason, plain = "config.row.runtime.connected", withReason = "config.row.runtime.connectedBecause"),
            Severity.Success,
        )
        // These states still get a dot from `toStatus`, but no text.
        McpRuntimeState.Disabled, McpRuntimeState.NotConnected, McpRuntimeState.Cached, McpRuntimeState.Other -> null
        McpRuntimeState.NeedsAuth -> NativeConfigRowLabel(
            runtimeLabelText(reason, plain = "config.row.runtime.needsSignIn", withReason = "config.row.runtime.needsSignInBecause"),
            Severity.Warning,
        )
        McpRuntimeState.Blocked -> NativeConfigRowLabel(
            runtimeLabelText(reason, plain = "config.row.runtime.blocked", withReason = "config.row.runtime.blockedBecause"),
            Severity.Warning,
        )
        McpRuntimeState.Failed -> NativeConfigRowLabel(
            runtimeLabelText(reason, plain = "config.row.runtime.failed", withReason = "config.row.runtime.failedBecause"),
            Severity.Error,
        )
    }
}

/**
 * Decides the listed flag that drives the dot, the kept warning and the global-off note.
 */
private fun enabled(domain: NativeConfigDomain, item: NativeConfigItem): Boolean =
    if (domain == NativeConfigDomain.Mcp) {
        // Falls back to `effective` when no standing is reported.
        val standing = (item.detail as? NativeConfigItemDetail.Mcp)?.standing
        // Any standing other than Disabled counts as listed; with no standing reported,
        // `effective` decides.
        if (standing != null) standing != McpStanding.Disabled else item.effective
    } else {
        ConfigLayer.Project !in item.disabledIn
    }

/** States that the item is turned off in the global layer. */
private fun globalOffLabel(item: NativeConfigItem): NativeConfigRowLabel? =
    if (ConfigLayer.Global in item.disabledIn) NativeConfigRowLabel(OFF_GLOBALLY, Severity.Neutral) else null

/**
 * For providers the model ids are joined with the default ", " separator; an empty model list
 * gives an empty string, not null.
 */
private fun detailText(detail: NativeConfigItemDetail): String? = when (detail) {
    is NativeConfigItemDetail.Mcp -> null
    is NativeConfigItemDetail.Skill -> detail.description
    is NativeConfigItemDetail.Provider -> detail.models.joinToString { it.id }
    is NativeConfigItemDetail.Rule -> detail.path
}

/**
 * The reason becomes the only argument of the `withReason` resource.
 */
private fun runtimeLabelText(reason: String?, plain: String, withReason: String): UiText =
    reason?.let { UiText.Resource(withReason, listOf(it)) } ?: UiText.Resource(plain)
