/*
 * The client's authentication capabilities; acp-core 0.14.0's ClientCapabilities has no field for
 * them, so they travel in its _meta under "auth".
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record AuthCapabilities(
        @JsonProperty("terminal") Boolean terminal,
        @JsonProperty("_meta") Map<String, Object> meta) {
}
