/*
 * Plugin entry point; each workspace opening hands it that workspace's WorkspaceContext.
 */
package com.welterex.neo.platform.facade.workspace

interface WorkspacePlugin {

    /**
     * Called when a workspace opens.
     */
    fun onOpenWorkspace(ctx: WorkspaceContext)
}
