/*
 * Tells whether a retry was asked for by the user or started automatically.
 */
package com.welterex.neo.plugin.engine.core

enum class RetryInitiator {
    USER,
    AUTOMATIC,
}
