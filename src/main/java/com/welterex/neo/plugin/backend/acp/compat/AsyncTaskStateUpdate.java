/*
 * Session update reporting a change in an async task's state, with an optional summary, output
 * file and linked tool call. It is keyed by asyncTaskId, like the spawned and progress updates.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.agentclientprotocol.sdk.spec.AcpSchema;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * state is a free-form string, and no set of values is checked here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AsyncTaskStateUpdate(
        @JsonProperty("sessionUpdate") String sessionUpdate,
        @JsonProperty("asyncTaskId") String asyncTaskId,
        @JsonProperty("state") String state,
        @JsonProperty("summary") String summary,
        @JsonProperty("outputFilePath") String outputFilePath,
        @JsonProperty("toolCallId") String toolCallId,
        @JsonProperty("_meta") Map<String, Object> meta) implements AcpSchema.SessionUpdate {

    /**
     * Expected sessionUpdate value; construction does not fill it in or verify it.
     */
    public static final String NAME = "async_task_state_update";
}
