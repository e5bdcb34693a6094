/*
 * Builds a Jewel path icon key that loads the agent icon's resource path through
 * AgentIconKeyOwner's class.
 */
package com.welterex.neo.frontend.agent.presentation.component

import com.welterex.neo.plugin.backend.facade.maintenance.AgentIcon
import org.jetbrains.jewel.ui.icon.PathIconKey

internal fun AgentIcon.iconKey(): PathIconKey = PathIconKey(
    path = resource,
    iconClass = AgentIconKeyOwner::class.java,
)
