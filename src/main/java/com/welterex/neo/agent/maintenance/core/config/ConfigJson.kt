/*
 * Root JSON shape: an optional backends object mapping each id to its entry.
 */
package com.welterex.neo.agent.maintenance.core.config

internal class ConfigJson(val backends: Map<String, BackendJson>?)
