/*
 * Parameters for a request to stop one async task within a session.
 */
package com.welterex.neo.plugin.backend.acp.compat;

import com.fasterxml.jackson.annotation.JsonProperty;

public record AsyncTaskStopRequest(
        @JsonProperty("sessionId") String sessionId,
        @JsonProperty("asyncTaskId") String asyncTaskId) {

    /**
     * Method name that identifies this request on the wire.
     */
    public static final String METHOD = "_session/async_task/stop";
}
