/*
 * Declares a private logger scoped to this file's code.
 */
package com.welterex.neo.frontend.chat

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
