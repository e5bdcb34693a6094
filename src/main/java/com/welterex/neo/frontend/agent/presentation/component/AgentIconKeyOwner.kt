/*
 * An empty marker object whose class anchors resource lookup for the agent icon keys.
 */
package com.welterex.neo.frontend.agent.presentation.component

internal object AgentIconKeyOwner
