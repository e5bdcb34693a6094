package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/**
 * Statut des changements en cours sur les domaines de configuration. [statuses] associe un statut
 * à chaque changement ; [changesInFlight] compte les changements en vol par domaine.
 */
data class NativeConfigEditState(
    val statuses: Map<String, ConfigChangeStatus> = emptyMap(),
    val requested: Map<String, Boolean> = emptyMap(),
    val removalRefused: Set<String> = emptySet(),
    val changesInFlight: Map<NativeConfigDomain, Int> = emptyMap(),
)
