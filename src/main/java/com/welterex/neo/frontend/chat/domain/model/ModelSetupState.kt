/*
 * Two-value flag for a chat's model setup: Pending or Settled.
 */
package com.welterex.neo.frontend.chat.domain.model

enum class ModelSetupState {
    Pending,
    Settled,
}
