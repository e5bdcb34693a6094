/*
 * Creates one private logger for code in this file.
 */
package com.welterex.neo.agent.maintenance.core.operation

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
