/*
 * File-private record of a node plus CLI and adapter versions.
 */
package com.welterex.neo.plugin.agent.managed.runtime

internal class InstallationPointer(val node: String?, val cliVersion: String?, val adapterVersion: String?)
