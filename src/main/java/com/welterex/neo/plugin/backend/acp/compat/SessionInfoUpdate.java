/*
 * Session update carrying the session's title; acp-core 0.14.0 has no type for it.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.agentclientprotocol.sdk.spec.AcpSchema;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Unknown JSON fields are ignored on read and null components left out on write, so an update
 * without a title or _meta still parses; as an AcpSchema.SessionUpdate it can stand where the SDK
 * expects one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SessionInfoUpdate(
        @JsonProperty("sessionUpdate") String sessionUpdate,
        @JsonProperty("title") String title,
        @JsonProperty("_meta") Map<String, Object> meta) implements AcpSchema.SessionUpdate {
}
