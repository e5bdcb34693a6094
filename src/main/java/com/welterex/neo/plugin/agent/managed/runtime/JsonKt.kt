/*
 * Shares one default Gson instance for JSON reading in this package.
 */
@file:JvmName("JsonKt")

package com.welterex.neo.plugin.agent.managed.runtime

import com.google.gson.Gson

internal val gson = Gson()
