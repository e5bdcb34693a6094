/*
 * Declares a private logger for this file, created through KotlinLogging.
 */
package com.welterex.neo.platform.facade.intellij.workspace.tabs

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
