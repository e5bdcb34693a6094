/*
 * Declares a file-private logger whose name KotlinLogging derives from its enclosing context.
 */
@file:JvmName("HistoryOverlayRepositoryKt")

package com.welterex.neo.frontend.catalog.repository

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
