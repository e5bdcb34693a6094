@file:JvmName("BackendInfoSerializerKt")

package com.welterex.neo.frontend.chat.presentation.mapper

/** Current schema version embedded in [BackendInfoDto]. */
const val BACKEND_INFO_SCHEMA_VERSION: Int = 1
