/*
 * Capability flags of a spawned subagent session, saying whether it can be cancelled and closed.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null flags mean unstated and are omitted when written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SubagentSessionCapabilities(
        @JsonProperty("cancel") Boolean cancel,
        @JsonProperty("close") Boolean close) {
}
