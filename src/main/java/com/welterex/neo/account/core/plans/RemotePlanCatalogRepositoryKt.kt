/*
 * Holds the file-level logger that the repository uses to report failed loads.
 */
package com.welterex.neo.account.core.plans

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
