/*
 * Declares a file-private logger that KotlinLogging names after this file.
 */
package com.welterex.neo.account.core.offline

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
