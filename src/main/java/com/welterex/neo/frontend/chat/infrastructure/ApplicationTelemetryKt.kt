/*
 * Gives application services an extension that looks up their telemetry recorder with a logged
 * fallback. The JvmName annotation fixes the JVM class name of these top-level declarations to
 * ApplicationTelemetryKt.
 */
@file:JvmName("ApplicationTelemetryKt")

package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.platform.facade.application.ApplicationServices
import com.welterex.neo.telemetry.NoTelemetryRecorder
import com.welterex.neo.telemetry.TelemetryRecorder
import mu.KotlinLogging

/**
 * The telemetry recorder published to these application services. When the lookup fails, the
 * failure is logged and [NoTelemetryRecorder] is returned, so a workspace with no recorder
 * published records nothing rather than throwing.
 */
fun ApplicationServices.telemetryRecorder(): TelemetryRecorder =
    runCatching { get(TelemetryRecorder::class.java) }
        .onFailure { error ->
            logger.warn(error) { "No telemetry recorder is published; this workspace records nothing" }
        }.getOrDefault(NoTelemetryRecorder)

/**
 * File-private logger used only by the lookup fallback.
 */
private val logger = KotlinLogging.logger {}
