/*
 * Names the installer phases in declaration order, from BOOTSTRAP to CLEANUP.
 */
package com.welterex.neo.failure

/** Installer phases. */
enum class AgentInstallPhase {
  BOOTSTRAP,
  LOCK,
  RESOLVE,
  NODE,
  INSTALL,
  CHECK,
  SWITCH,
  CLEANUP,
}
