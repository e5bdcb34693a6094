/*
 * Holds a file-private logger that is named after its enclosing file.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
