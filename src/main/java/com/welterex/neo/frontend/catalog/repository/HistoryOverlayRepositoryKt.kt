/*
 * Declares the package logger whose name KotlinLogging derives from its enclosing context.
 */
@file:JvmName("HistoryOverlayRepositoryKt")

package com.welterex.neo.frontend.catalog.repository

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
