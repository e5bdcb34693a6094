/*
 * Session update reporting how a running async task is progressing: a text summary, the last tool
 * used, usage counters and its output file. It implements AcpSchema.SessionUpdate, so it can be
 * handled as one.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.agentclientprotocol.sdk.spec.AcpSchema;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Unknown JSON fields are dropped on read, and null components are left out on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AsyncTaskProgressUpdate(
        @JsonProperty("sessionUpdate") String sessionUpdate,
        @JsonProperty("asyncTaskId") String asyncTaskId,
        @JsonProperty("description") String description,
        @JsonProperty("summary") String summary,
        @JsonProperty("lastToolName") String lastToolName,
        @JsonProperty("usage") AsyncTaskProgressUsage usage,
        @JsonProperty("outputFilePath") String outputFilePath,
        @JsonProperty("toolCallId") String toolCallId,
        @JsonProperty("_meta") Map<String, Object> meta) implements AcpSchema.SessionUpdate {

    /**
     * Value expected in sessionUpdate; nothing here sets or checks that the field matches it.
     */
    public static final String NAME = "async_task_progress";
}
