package com.welterex.neo.frontend.agent.application.service

import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.BackendPortsRegistry

/** Backend ports for the managed agent. */
fun managedAgentPorts(): BackendPorts = BackendPortsRegistry.forManagedAgent(".explyt")
