/*
 * Builds the protocol ObjectMapper from the SDK default and registers six extension
 * session-update classes under their wire type names. This lets polymorphic deserialization
 * resolve those names to these classes.
 */
package com.welterex.neo.plugin.backend.acp.compat

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.jsontype.NamedType

/**
 * The ACP protocol [ObjectMapper], with the extension session-update subtypes registered
 * under their wire type names.
 */
fun acpObjectMapper(): ObjectMapper =
    // The SDK's own default mapper is a plain ObjectMapper: the schema types carry their annotations.
    ObjectMapper().apply {
        // Each name must match the wire string exactly. A subagent or async-task update arriving
        // under any other name is not bound to these classes.
        registerSubtypes(NamedType(SubagentSpawnedUpdate::class.java, "subagent_spawned"))
        registerSubtypes(NamedType(SubagentStateUpdate::class.java, "subagent_state_update"))
        registerSubtypes(NamedType(AsyncTaskSpawnedUpdate::class.java, "async_task_spawned"))
        registerSubtypes(NamedType(AsyncTaskProgressUpdate::class.java, "async_task_progress"))
        registerSubtypes(NamedType(AsyncTaskStateUpdate::class.java, "async_task_state_update"))
        registerSubtypes(NamedType(SessionInfoUpdate::class.java, "session_info_update"))
    }
