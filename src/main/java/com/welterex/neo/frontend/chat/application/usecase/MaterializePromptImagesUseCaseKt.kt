/*
 * Provides the module-internal logger that inline image materializing warns through.
 */
package com.welterex.neo.frontend.chat.application.usecase

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
