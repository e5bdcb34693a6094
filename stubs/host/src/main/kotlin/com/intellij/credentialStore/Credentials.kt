// Stand-ins for the IDE platform's credential attributes (where a secret is stored) and credentials.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String, val userName: String? = null)

data class Credentials(val userName: String?, val password: String?)

fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
