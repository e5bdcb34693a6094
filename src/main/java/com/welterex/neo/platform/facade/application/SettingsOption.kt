/*
 * Sealed base of settings descriptors; label and comment are lambdas, so text is computed per
 * call.
 */
package com.welterex.neo.platform.facade.application

public sealed interface SettingsOption {
    public val label: () -> String
    public val comment: () -> String
}
