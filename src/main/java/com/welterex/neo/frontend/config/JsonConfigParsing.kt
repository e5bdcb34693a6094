package com.welterex.neo.frontend.config

import com.google.gson.JsonObject

/** Reads the string→string JSON map under [key], tolerating a missing key. */
fun JsonObject.stringMap(key: String): Map<String, String> =
    getAsJsonObject(key)?.entrySet()?.associate { (k, v) -> k to v.asString } ?: emptyMap()
