package com.welterex.neo.platform.facade.workspace

/**
 * Typed workspace properties. Each property is a [WorkspaceAttribute] so an
 * unknown or platform-unavailable property is distinguishable from a
 * determined one.
 */
data class WorkspaceAttributes(
    val languages: WorkspaceAttribute<Set<WorkspaceLanguage>>,
    val buildSystems: WorkspaceAttribute<Set<WorkspaceBuildSystem>>,
    val sizeBand: WorkspaceAttribute<WorkspaceSizeBand>,
)
