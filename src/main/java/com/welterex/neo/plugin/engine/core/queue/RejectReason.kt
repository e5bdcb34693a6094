/*
 * Lists the reasons a prompt delivery can be refused.
 */
package com.welterex.neo.plugin.engine.core.queue

/**
 * Why a prompt could not be delivered.
 */
enum class RejectReason {
    SessionDead,
    NotAccepting,
    DeliveryFailed,
}
