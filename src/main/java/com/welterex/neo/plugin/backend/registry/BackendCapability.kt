/*
 * Flags checked through BackendCapabilities.supports for session and prompt features.
 */
package com.welterex.neo.plugin.backend.registry

/** Capability flags a [BackendInstance] advertises. */
public enum class BackendCapability {
  SessionList,
  SessionLoad,
  SessionResume,
  SessionDelete,
  PromptImage,
  PromptEmbeddedContext,
}
