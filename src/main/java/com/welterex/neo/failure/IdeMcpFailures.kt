/*
 * Groups the IDE MCP integration's permanent failures under Failure.Known as a sealed hierarchy.
 * The interface gives no default category, so each variant must declare its own. Plugin presence,
 * HTTP support and client setup are reported as CONFIGURATION, while enabling the plugin and
 * starting the server are reported as PROCESS.
 */
package com.welterex.neo.failure

/**
 * Permanent failures from the IDE MCP integration: plugin presence, MCP-server
 * startup and client configuration.
 *
 * `StreamableHttpUnsupported` is a single instance with a fixed detail message.
 */
sealed interface IdeMcpFailures : Failure.Known {

    data class PluginDisabled(
        override val detail: String,
    ) : IdeMcpFailures {
        /**
         * Category is a property stored on each instance, not a computed getter, but its value is
         * the same for every PluginDisabled.
         */
        override val category = FailureCategory.CONFIGURATION
    }

    data class PluginAbsent(
        override val detail: String,
    ) : IdeMcpFailures {
        override val category = FailureCategory.CONFIGURATION
    }

    data class PluginEnableFailed(
        override val detail: String,
    ) : IdeMcpFailures {
        override val category = FailureCategory.PROCESS
    }

    data class ServerStartFailed(
        override val detail: String,
    ) : IdeMcpFailures {
        override val category = FailureCategory.PROCESS
    }

    /**
     * Being a data object, every reference is the same instance, and its toString is just the
     * name.
     */
    data object StreamableHttpUnsupported : IdeMcpFailures {
        override val category = FailureCategory.CONFIGURATION
        override val detail = "This IDE version's MCP server has no streamable HTTP endpoint"
    }

    /**
     * Client setup failures count as CONFIGURATION, like the plugin-presence cases.
     */
    data class ClientConfigurationFailed(
        override val detail: String,
    ) : IdeMcpFailures {
        override val category = FailureCategory.CONFIGURATION
    }
}
