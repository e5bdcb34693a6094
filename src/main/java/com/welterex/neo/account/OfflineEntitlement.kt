/*
 * The kinds of entitlement an offline token can grant, carried by OfflineTokenStatus.Valid.
 */
package com.welterex.neo.account

enum class OfflineEntitlement { PAID, TRIAL }
