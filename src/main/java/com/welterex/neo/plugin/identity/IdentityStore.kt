/*
 * Returns an accepted stored value or the stored candidate, or null.
 */
package com.welterex.neo.plugin.identity

internal fun interface IdentityStore {

    fun getOrStore(key: String, candidate: String, accepts: (String) -> Boolean): String?
}
