/*
 * Stores, reads and deletes secrets in the IDE's PasswordSafe, one entry per key, with each
 * blocking call moved off the suspending caller's thread. Only read translates failures; any
 * exception from write or remove reaches the caller unchanged. All three build their attributes
 * through attributesOf, so a write and a later read with an equal namespace and name meet the same
 * entry.
 */
package com.welterex.neo.platform.facade.intellij.credentials

import com.welterex.neo.failure.CredentialFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.platform.facade.credentials.CredentialKey
import com.welterex.neo.platform.facade.credentials.CredentialStore
import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CredentialStore] backed by [PasswordSafe]. PasswordSafe is a blocking API, so each call hops to
 * Dispatchers.IO. A failing read surfaces as a [FailureException] carrying
 * [CredentialFailures.Unreadable]; cancellation is passed through. There is one PasswordSafe entry
 * per (key.namespace, key.name).
 */
internal object IntellijCredentialStore : CredentialStore {

    override suspend fun read(key: CredentialKey): String? = withContext(Dispatchers.IO) {
        try {
            PasswordSafe.instance.getPassword(attributesOf(key))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            throw FailureException(
                CredentialFailures.Unreadable("The password safe could not be read"),
                error,
            )
        }
    }

    override suspend fun write(key: CredentialKey, secret: String) {
        withContext(Dispatchers.IO) {
            PasswordSafe.instance.set(attributesOf(key), Credentials(key.name, secret))
        }
    }

    override suspend fun remove(key: CredentialKey) {
        withContext(Dispatchers.IO) {
            // Setting null credentials is how PasswordSafe deletes the entry for these attributes.
            PasswordSafe.instance.set(attributesOf(key), null)
        }
    }

    /**
     * Maps [key]'s (namespace, name) pair to its PasswordSafe attributes.
     */
    private fun attributesOf(key: CredentialKey): CredentialAttributes =
        CredentialAttributes(generateServiceName(key.namespace, key.name))
}
