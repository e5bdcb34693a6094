/*
 * Reply to an async task stop request, telling whether the task was stopped.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Boxed, so a reply that lacks stopped yields null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record AsyncTaskStopResponse(@JsonProperty("stopped") Boolean stopped) {
}
