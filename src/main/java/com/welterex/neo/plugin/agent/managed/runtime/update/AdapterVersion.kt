/*
 * Gson target for one version entry; its dependencies map may be null.
 */
package com.welterex.neo.plugin.agent.managed.runtime.update

internal class AdapterVersion(val dependencies: Map<String, String>?)
