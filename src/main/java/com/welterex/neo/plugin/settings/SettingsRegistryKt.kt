/*
 * Provides the module-wide logger that the settings registry sends its warnings to.
 */
package com.welterex.neo.plugin.settings

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
