/*
 * Describes settings edits as protocol-free values, each naming the domain it touches and a key
 * that tells pending changes apart; toRequest later maps them to protocol requests.
 */
package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/**
 * What a settings row applies or removes — a domain value, free of any protocol
 * request type. It is mapped to the external request via [toRequest].
 */
sealed interface ConfigChange {
    val domain: NativeConfigDomain
    /**
     * Each variant shapes its key differently, so enabling and removing the same id never collide:
     * for id "x", SetEnabled gives "x" while Remove gives "remove:x".
     */
    val key: String

    /**
     * Enable or disable the entry [id] in [domain]. MCP requests carry no layer.
     */
    data class SetEnabled(
        override val domain: NativeConfigDomain,
        val id: String,
        val enabled: Boolean
    ) : ConfigChange {
        override val key: String get() = id
    }

    /** Remove the config entry [id] in [domain]. */
    data class Remove(
        override val domain: NativeConfigDomain,
        val id: String
    ) : ConfigChange {
        override val key: String get() = removeKey(id)
    }

    /** Delete one model from a provider. Keyed by provider and model id. */
    data class RemoveModel(
        val providerId: String,
        val modelId: String
    ) : ConfigChange {
        /**
         * Fixed to Providers because a model removal always concerns a provider entry.
         */
        override val domain: NativeConfigDomain get() = NativeConfigDomain.Providers
        /**
         * For provider "p" and model "m" this gives "model:p:m".
         */
        override val key: String get() = modelKey(providerId, modelId)
    }
}
