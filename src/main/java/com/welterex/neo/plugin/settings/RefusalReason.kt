package com.welterex.neo.plugin.settings

/** Why [SettingsRegistry] turned a write down instead of storing it. */
enum class RefusalReason {
    /** A value forced at startup outranks any stored one, so the edit could take no effect. */
    OVERRIDE_IN_FORCE,

    /** The key exceeds the length the storage backend accepts. */
    KEY_TOO_LONG,

    /** The value exceeds the length the storage backend accepts. */
    VALUE_TOO_LONG,

    /** The storage cannot record the value, either from the start or because it now fails. */
    STORAGE,
}
