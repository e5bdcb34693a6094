/*
 * Represents what a native-config operation returns: a listing of items, a change and where it was
 * applied, or a probe of an endpoint's model IDs. Callers branch on the sealed subtypes.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

sealed interface NativeConfigResult {
    /**
     * Found items and problem messages travel together, so one listing can report both.
     */
    data class Listing(
        val items: List<NativeConfigItem>,
        val problems: List<String>,
    ) : NativeConfigResult

    /**
     * [item] may be null.
     * [applications] lists where the change was applied.
     */
    data class Changed(
        val item: NativeConfigItem?,
        val applications: List<Application>,
    ) : NativeConfigResult

    /**
     * Result of probing an endpoint for its remote model IDs.
     */
    data class Probed(
        /** Model IDs the remote reported. */
        val modelIds: List<String>,
        /** Whether the models listing itself succeeded, or why it didn't. */
        val listStatus: ProbeListStatus,
        /** The base URL that was probed. */
        val baseUrl: String,
    ) : NativeConfigResult
}
