/*
 * Session update announcing a spawned subagent, identified by its own subagentSessionId. It
 * carries the subagent's name, its task text and its cancel and close capabilities as a nested
 * SubagentSessionCapabilities.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.agentclientprotocol.sdk.spec.AcpSchema;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Unknown fields are ignored on read, and null ones are skipped on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SubagentSpawnedUpdate(
        @JsonProperty("sessionUpdate") String sessionUpdate,
        @JsonProperty("subagentSessionId") String subagentSessionId,
        @JsonProperty("name") String name,
        @JsonProperty("task") String task,
        @JsonProperty("capabilities") SubagentSessionCapabilities capabilities,
        @JsonProperty("_meta") Map<String, Object> meta) implements AcpSchema.SessionUpdate {

    /**
     * Expected sessionUpdate value; the record does not set or check it.
     */
    public static final String NAME = "subagent_spawned";
}
