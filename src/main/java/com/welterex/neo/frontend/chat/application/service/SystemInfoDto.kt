/*
 * Carries the host environment as plain strings; only backend is optional and defaults to null.
 */
package com.welterex.neo.frontend.chat.application.service

data class SystemInfoDto(
    val os: String,
    val osVersion: String,
    val arch: String,
    val ide: String,
    val ideBuild: String,
    val plugin: String,
    val project: String,
    val backend: String? = null,
)
