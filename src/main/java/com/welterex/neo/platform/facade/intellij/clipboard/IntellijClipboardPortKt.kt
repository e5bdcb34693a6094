/*
 * Fixes this file's JVM class name and holds the clipboard port's logger.
 */
@file:JvmName("IntellijClipboardPortKt")

package com.welterex.neo.platform.facade.intellij.clipboard

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
