/*
 * Session update reporting a subagent's new state, tied to its spawned update through the same
 * subagentSessionId, with a free-form state string and an optional _meta map.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.agentclientprotocol.sdk.spec.AcpSchema;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * meta is read from and written to the JSON key _meta.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SubagentStateUpdate(
        @JsonProperty("sessionUpdate") String sessionUpdate,
        @JsonProperty("subagentSessionId") String subagentSessionId,
        @JsonProperty("state") String state,
        @JsonProperty("_meta") Map<String, Object> meta) implements AcpSchema.SessionUpdate {

    /**
     * Discriminator for sessionUpdate; construction leaves that field to the caller.
     */
    public static final String NAME = "subagent_state_update";
}
