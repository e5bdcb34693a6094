/*
 * Provides the module-internal logger used when overlay paths fail to parse.
 */
package com.welterex.neo.frontend.catalog.repository.overlay

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
