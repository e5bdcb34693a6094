/*
 * Holds the one KotlinLogging logger that the telemetry core classes share.
 */
package com.welterex.neo.telemetry.core

import mu.KLogger
import mu.KotlinLogging

internal val logger: KLogger = KotlinLogging.logger {}
