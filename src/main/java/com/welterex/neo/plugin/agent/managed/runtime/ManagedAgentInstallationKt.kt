/*
 * Finds the managed agent's root and reads its pointer file, install/current.json, into a
 * ManagedAgentInstallation. managedAgentRoot picks the root, and managedAgentPresence sorts it
 * into Absent, Installed or Unreadable. installedAgent and requireInstalledAgent build on that
 * result: the first gives null and the second throws. Read, JSON, path and field errors become
 * Unreadable, so managedAgentPresence itself does not throw for these.
 */
@file:JvmName("ManagedAgentInstallationKt")

package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.google.gson.JsonParseException

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlin.time.Duration.Companion.seconds

internal const val NODE_OPTIONS = "NODE_OPTIONS"

/**
 * Sign-in timeout given to ACP configs, longer than their 30-second general timeout.
 */
internal val ACCOUNT_SIGN_IN_TIMEOUT = 40.seconds

private const val INVALID_POINTER = "Agent installation pointer is not valid JSON or misses a field"

/** Drops NODE_OPTIONS, whatever its letter case. */
internal fun managedNodeEnvironment(environment: Map<String, String>): Map<String, String> =
    environment.filterKeys { !it.equals(NODE_OPTIONS, ignoreCase = true) }

/**
 * A set, non-empty XDG_DATA_HOME wins, otherwise home/.local/share is used; XDG_DATA_HOME=/data
 * with "agent" gives /data/agent, and a relative value is made absolute against the working
 * directory.
 */
internal fun managedAgentRoot(environment: PlatformEnvironment, installationDirectory: String): Path {
    val dataHome = environment.processEnvironment()["XDG_DATA_HOME"].takeIf { !it.isNullOrEmpty() }
        ?.let(Path::of)
        ?: environment.homeDirectory.resolve(".local").resolve("share")
    return dataHome.resolve(installationDirectory).toAbsolutePath().normalize()
}

internal fun managedAgentPresence(root: Path): ManagedAgentPresence {
    val pointerFile = root.resolve("install/current.json")
    // A missing pointer means nothing is installed, not an error.
    if (!Files.exists(pointerFile)) return ManagedAgentPresence.Absent
    return try {
        // Gson gives null for empty content, which counts as an invalid pointer.
        val pointer = gson.fromJson(Files.readString(pointerFile), InstallationPointer::class.java)
            ?: throw InvalidPointer(INVALID_POINTER)
        ManagedAgentPresence.Installed(parseInstallation(root, pointer))
    } catch (error: IOException) {
        unreadable("Agent installation pointer cannot be read: ${error.javaClass.simpleName}")
    } catch (error: InvalidPointer) {
        unreadable(error.detail)
    } catch (e: JsonParseException) {
        unreadable(INVALID_POINTER)
    } catch (e: IllegalArgumentException) {
        unreadable(INVALID_POINTER)
    }
}

/**
 * Absent and Unreadable both yield null.
 */
internal fun installedAgent(root: Path): ManagedAgentInstallation? =
    (managedAgentPresence(root) as? ManagedAgentPresence.Installed)?.installation

/**
 * Unlike [installedAgent], a pointer that cannot be read fails here instead of reading as an absent agent.
 */
internal fun requireInstalledAgent(root: Path): ManagedAgentInstallation =
    when (val presence = managedAgentPresence(root)) {
        is ManagedAgentPresence.Installed -> presence.installation
        ManagedAgentPresence.Absent -> throw FailureException(
            ManagedAgentFailures.InvalidInstallation("No managed agent installation in $root"),
        )

        is ManagedAgentPresence.Unreadable -> throw FailureException(presence.failure)
    }

private fun unreadable(detail: String) =
    ManagedAgentPresence.Unreadable(ManagedAgentFailures.InvalidInstallation(detail))

/**
 * Fields Gson leaves null are missing from the JSON, and all three are required. The launcher is
 * always root/install/launch.js, whatever the pointer says.
 */
private fun parseInstallation(root: Path, pointer: InstallationPointer): ManagedAgentInstallation {
    val nodePath = pointer.node ?: throw InvalidPointer(INVALID_POINTER)
    val cliVersion = pointer.cliVersion ?: throw InvalidPointer(INVALID_POINTER)
    val adapterVersion = pointer.adapterVersion ?: throw InvalidPointer(INVALID_POINTER)
    val node = root.resolve(nodePath).normalize()
    // An absolute node path or "../bin/node" leaves the root after normalization and is rejected.
    if (!node.startsWith(root.normalize())) {
        throw InvalidPointer("Agent installation names a Node outside its root")
    }
    // Fails only when root itself is relative, because resolving keeps root's absoluteness.
    if (!node.isAbsolute) throw InvalidPointer("Agent installation root is not absolute")
    return ManagedAgentInstallation(node, root.resolve("install/launch.js"), cliVersion, adapterVersion)
}
