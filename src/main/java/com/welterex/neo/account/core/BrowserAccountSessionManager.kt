/*
 * Declares one private file-level logger created through KotlinLogging.
 */
package com.welterex.neo.account.core

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
