/*
 * Usage counters nested in an async task progress update: total tokens, tool-use count and elapsed
 * milliseconds.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Boxed types let any counter be absent, and absent counters are omitted on write.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AsyncTaskProgressUsage(
        @JsonProperty("totalTokens") Long totalTokens,
        @JsonProperty("toolUses") Integer toolUses,
        @JsonProperty("durationMs") Long durationMs) {
}
