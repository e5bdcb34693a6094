/*
 * Holds the package-wide logger the tracker uses to report failed reachability checks.
 */
package com.welterex.neo.account.core.access

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
