package com.welterex.neo.platform.facade.credentials

/**
 * Secret storage keyed by [CredentialKey]: [read] gives null for a missing entry, [write] stores a
 * secret, [remove] deletes it, and [update] applies several changes, a null value removing its key.
 */
interface CredentialStore {
    suspend fun read(key: CredentialKey): String?

    suspend fun write(key: CredentialKey, secret: String)

    suspend fun remove(key: CredentialKey)

    suspend fun update(secrets: Map<CredentialKey, String?>) {
        secrets.forEach { (key, secret) -> if (secret == null) remove(key) else write(key, secret) }
    }
}
