/*
 * Flattens a segmented title back to its text.
 */
@file:JvmName("TitleSegmentKt")

package com.welterex.neo.frontend.chat.domain.model

/**
 * Joins with no separator and drops link targets.
 */
fun List<TitleSegment>.plainText(): String = joinToString("") { it.text }
