/*
 * Stored shape of one session record; absent fields read back as defaults.
 */
package com.welterex.neo.frontend.catalog.repository.overlay

data class SessionDocument(
    val cwd: String? = null,
    val title: String? = null,
    val alias: String? = null,
    val updatedAt: Long? = null,
    val hidden: Boolean? = null,
)
