/*
 * Centralizes string test tags for the selector pill, each option row and each status dot. Every
 * PromptBackendStatus maps to exactly one dot tag, so tests can find nodes without relying on
 * visible labels.
 */
package com.welterex.neo.ui.foundation.prompt

/** Stable test tags for the prompt-backend selector and its options. */
public object PromptBackendSelectorTestTags {
    public const val PILL: String = "prompt-backend-selector"

    /**
     * Status dot tag for [PromptBackendStatus.InUse]
     * and [PromptBackendStatus.Connected].
     */
    public const val CONNECTED: String = "prompt-backend-status-connected"
    public const val READY: String = "prompt-backend-status-ready"
    public const val NOT_INSTALLED: String = "prompt-backend-status-not-installed"
    public const val CONNECTING: String = "prompt-backend-status-connecting"
    public const val FAILED: String = "prompt-backend-status-failed"
    public const val DISCONNECTED: String = "prompt-backend-status-disconnected"

    /**
     * The tag is built from the option id. For example, id "local" gives
     * "prompt-backend-option-local", so duplicate ids produce the same tag.
     */
    public fun option(id: String): String = "prompt-backend-option-$id"

    /** Status-dot tag for [status]; [PromptBackendStatus.InUse] and [PromptBackendStatus.Connected] resolve to the same tag. */
    public fun status(status: PromptBackendStatus): String = when (status) {
        PromptBackendStatus.InUse, PromptBackendStatus.Connected -> CONNECTED
        PromptBackendStatus.Ready -> READY
        PromptBackendStatus.NotInstalled -> NOT_INSTALLED
        PromptBackendStatus.Connecting -> CONNECTING
        is PromptBackendStatus.Failed -> FAILED
        PromptBackendStatus.Disconnected -> DISCONNECTED
    }
}
