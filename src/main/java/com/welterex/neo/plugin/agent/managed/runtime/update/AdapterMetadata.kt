/*
 * Gson target for npm-style registry metadata: dist-tags stays a raw JsonObject, versions map to
 * AdapterVersion; either may be null.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

internal class AdapterMetadata(
    @SerializedName("dist-tags") val distTags: JsonObject?,
    val versions: Map<String, AdapterVersion>?,
)
