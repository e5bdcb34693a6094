/*
 * The authenticate request with its _meta; acp-core 0.14.0's AuthenticateRequest carries the method
 * id alone.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record AuthenticateRequest(
        @JsonProperty("methodId") String methodId,
        @JsonProperty("_meta") Map<String, Object> meta) {
}
