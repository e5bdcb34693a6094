/*
 * Models every request the native configuration engine can receive as one sealed hierarchy, so a
 * `when` over a NativeConfigRequest can cover all variants without an else branch. Each variant
 * exposes a domain: ListItems, SetEnabled and Remove take it from the caller, while every other
 * variant fixes it to Providers, Rules, Skills or Mcp. Add and probe requests carry full inputs,
 * whereas update requests default their optional properties to null.
 */
package com.welterex.neo.plugin.engine.api.nativeconfig

sealed interface NativeConfigRequest {
    val domain: NativeConfigDomain

    data class ListItems(override val domain: NativeConfigDomain) : NativeConfigRequest

    /**
     * Unlike AddRule, AddSkill and AddMcp, layer is nullable here, so a caller may omit it.
     */
    data class SetEnabled(
        override val domain: NativeConfigDomain,
        val id: String,
        val layer: ConfigLayer?,
        val enabled: Boolean,
    ) : NativeConfigRequest

    data class Remove(override val domain: NativeConfigDomain, val id: String) : NativeConfigRequest

    data class AddProvider(
        val providerId: String,
        val style: ProviderStyle,
        val baseUrl: String,
        val models: List<ModelInput>,
        val apiKey: ProviderApiKey?,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Providers
        /**
         * Lists every property in declaration order, matching the layout of a generated data class
         * toString.
         */
        override fun toString(): String {
            return "AddProvider(providerId=$providerId, style=$style, baseUrl=$baseUrl, models=$models, apiKey=$apiKey)"
        }
    }

    /**
     * Every property except id defaults to null, so a request can be built with just the fields it
     * supplies.
     */
    data class UpdateProvider(
        val id: String,
        val style: ProviderStyle? = null,
        val baseUrl: String? = null,
        val apiKey: ProviderApiKey? = null,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Providers
        override fun toString(): String {
            return "UpdateProvider(id=$id, style=${style ?: "null"}, baseUrl=$baseUrl, apiKey=$apiKey)"
        }
    }

    /**
     * Carries the same connection inputs as AddProvider but no providerId or models.
     */
    data class ProbeProvider(
        val style: ProviderStyle,
        val baseUrl: String,
        val apiKey: ProviderApiKey?,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Providers
        override fun toString(): String {
            return "ProbeProvider(style=$style, baseUrl=$baseUrl, apiKey=$apiKey)"
        }
    }

    /**
     * The domain is fixed to Providers even though the target is given only by id.
     */
    data class AddModels(
        val id: String,
        val models: List<ModelInput>,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Providers
    }

    data class RemoveModels(
        val id: String,
        val modelIds: List<String>,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Providers
    }

    /**
     * The four model attributes default to null, so an update can carry any subset of them.
     */
    data class UpdateModel(
        val id: String,
        val modelId: String,
        val reasoning: String? = null,
        val image: Boolean? = null,
        val contextWindow: Int? = null,
        val maxTokens: Int? = null,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Providers
    }

    data class AddRule(
        val layer: ConfigLayer,
        val name: String,
        val text: String,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Rules
    }

    data class AddSkill(
        val layer: ConfigLayer,
        val name: String,
        val description: String,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Skills
    }

    /**
     * Takes a complete McpTransport, whereas UpdateMcp splits the transport into a
     * McpTransportKind and separate optional fields.
     */
    data class AddMcp(
        val name: String,
        val layer: ConfigLayer,
        val transport: McpTransport,
        val enabled: Boolean?,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Mcp
    }

    /**
     * Each optional field defaults to null; command and args sit beside url and headers, so one
     * request type covers either transport kind.
     */
    data class UpdateMcp(
        val id: String,
        val layer: ConfigLayer? = null,
        val transport: McpTransportKind? = null,
        val command: String? = null,
        val args: List<String>? = null,
        val env: Map<String, String>? = null,
        val url: String? = null,
        val headers: Map<String, String>? = null,
        val bearerTokenEnv: String? = null,
    ) : NativeConfigRequest {
        override val domain: NativeConfigDomain = NativeConfigDomain.Mcp
        // Prints only the key names of env and headers, never their values.
        override fun toString(): String =
            "UpdateMcp($id, env=${(env ?: emptyMap()).keys}, headers=${(headers ?: emptyMap()).keys})"
    }

}
