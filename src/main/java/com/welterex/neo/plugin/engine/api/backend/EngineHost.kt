/*
 * A marker interface with no members, so it adds no behaviour here.
 */
package com.welterex.neo.plugin.engine.api.backend

interface EngineHost
