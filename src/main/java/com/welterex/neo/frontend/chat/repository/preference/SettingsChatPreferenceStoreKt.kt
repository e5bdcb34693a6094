/*
 * Holds the file-level logger that logRefusal writes its warnings to.
 */
package com.welterex.neo.frontend.chat.repository.preference

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
