/*
 * Declares only a file-level logger for this package.
 */
package com.welterex.neo.frontend.review

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
