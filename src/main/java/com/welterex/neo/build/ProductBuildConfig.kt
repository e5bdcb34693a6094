/*
 * Holds compile-time settings that name the plugin, its telemetry target, the managed agent it
 * installs and launches, its account and help pages, and its tool window and notification groups.
 * Every member except the agent argument list is a const String, so callers get these values
 * inlined when they are compiled. Several later names are built from earlier ones, so editing a
 * base value also changes the names built from it.
 */
package com.welterex.neo.build

/**
 * Build-time defaults for the AI agent plugin.
 */
object ProductBuildConfig {
    const val productId: String = "explyt-neo"
    const val pluginId: String = "com.explyt.neo"
    const val displayName: String = "Sample AI Agent"
    const val brandHomeDirectory: String = ".explyt"
    const val desktopAppName: String = "Sample Desktop"

    // Telemetry
    const val telemetryEndpoint: String = "https://plugin.sample.example/telemetry"
    const val telemetryProduct: String = "explyt-neo"
    const val telemetryUserAgent: String = "explyt-neo-plugin 4.1"

    // Managed ACP agent
    const val managedAgentId: String = "explyt-agent"
    const val managedAgentDisplayName: String = "Sample"
    const val managedAgentChannel: String = "stable"
    const val managedAgentBootstrapUrl: String = "https://raw.githubusercontent.com/sample/sample-ai-agent-distribution/main"
    const val managedAgentCommand: String = "explyt"
    /**
     * Must be a plain val, because const allows only primitives and String, not a List.
     */
    val managedAgentArgs: List<String> = listOf("acp")
    const val managedAgentInstallationDirectory: String = "explyt-ai-agent"
    const val managedAgentCliPackage: String = "@explyt/ai-agent"
    const val managedAgentAdapterPackage: String = "@explyt/acp-adapter"
    const val managedAgentIcon: String = "icons/agent/explyt.svg"

    // Branding and hosted-account endpoints
    const val productLogo: String = "com/welterex/neo/build/productLogo.svg"
    const val accountUrl: String = "https://app.sample.example/"
    const val accountRealm: String = "explyt"
    const val accountClientId: String = "plugin-client"
    const val accountCredentialNamespace: String = "explyt-account"
    const val serverUrl: String = "https://plugin.sample.example/"
    const val plansPage: String = "https://sample.example/pricing"
    const val supportUrl: String = "mailto:support@sample.example"
    const val communityUrl: String = "https://sample.example/t/l/discord"
    const val communityLabel: String = "Join Discord"

    // UI and notification identifiers
    const val managedAgentHomeDirectory: String = brandHomeDirectory
    const val uiLanguage: String = "en"
    const val chatToolWindowId: String = "Explyt AI Agent"
    /**
     * Templates of consts stay constant; this is chatToolWindowId followed by " History".
     */
    const val historyToolWindowId: String = "$chatToolWindowId History"
    const val settingsDisplayName: String = displayName
    const val notificationGroupId: String = "Explyt AI Agent"
    /**
     * Each agent group ID is notificationGroupId plus a suffix, so renaming the base renames all
     * four groups.
     */
    const val agentFinishedGroupId: String = "$notificationGroupId Agent Finished"
    const val agentInputNeededGroupId: String = "$notificationGroupId Agent Input Needed"
    const val agentErrorsGroupId: String = "$notificationGroupId Agent Errors"
    const val agentUpdateGroupId: String = "$notificationGroupId Agent Update"
}
