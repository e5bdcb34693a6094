/*
 * Session update announcing a newly spawned async task, with its id, name, type, description,
 * output file and linked tool call, plus flags for showing it in the transcript and for whether it
 * can be stopped.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.agentclientprotocol.sdk.spec.AcpSchema;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The Boolean flags are boxed, so null means unstated rather than false, and null fields are not
 * written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AsyncTaskSpawnedUpdate(
        @JsonProperty("sessionUpdate") String sessionUpdate,
        @JsonProperty("asyncTaskId") String asyncTaskId,
        @JsonProperty("name") String name,
        @JsonProperty("taskType") String taskType,
        @JsonProperty("description") String description,
        @JsonProperty("showInTranscript") Boolean showInTranscript,
        @JsonProperty("canStop") Boolean canStop,
        @JsonProperty("outputFilePath") String outputFilePath,
        @JsonProperty("toolCallId") String toolCallId,
        @JsonProperty("_meta") Map<String, Object> meta) implements AcpSchema.SessionUpdate {

    /**
     * Value expected in sessionUpdate; the record neither fills nor enforces it.
     */
    public static final String NAME = "async_task_spawned";
}
