/*
 * Helpers that step into a workflow stage and back out of it.
 */
@file:JvmName("BackgroundSheetTargetKt")

package com.welterex.neo.frontend.chat.presentation.component.background

/**
 * The receiver's itemId becomes workflowId, so Item("w1").toStage("s1") gives Stage("s1", "w1").
 */
internal fun BackgroundSheetTarget.toStage(stageId: String): BackgroundSheetTarget.Stage =
    BackgroundSheetTarget.Stage(itemId = stageId, workflowId = itemId)

/**
 * Null for an Item, so the root has no Back; Stage("s1", "w1") returns Item("w1").
 */
internal fun BackgroundSheetTarget.backTarget(): BackgroundSheetTarget.Item? =
    (this as? BackgroundSheetTarget.Stage)?.let { BackgroundSheetTarget.Item(itemId = it.workflowId) }
