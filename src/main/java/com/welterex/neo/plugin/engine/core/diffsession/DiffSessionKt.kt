/*
 * Exposes the journal as a stream of diff-session views: project runs a DiffSessionReducer from
 * the given sequence, and each folded state is copied into a DiffSession.
 */
@file:JvmName("DiffSessionKt")

package com.welterex.neo.plugin.engine.core.diffsession

import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.project

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The diff-session view of this journal, folded over [DiffSessionReducer]; each folded state is emitted
 * as an immutable [DiffSession] snapshot.
 */
fun EngineJournal.diffSession(
    fromSequence: Long = 0L,
    ready: Boolean = false,
    normalizer: DiffNormalizer = DiffNormalizer.Identity,
): Flow<DiffSession> = project(DiffSessionReducer(ready, normalizer), fromSequence).map { it.snapshot() }

/**
 * Copying the map keeps each emitted snapshot's set of paths fixed, since fold returns the same
 * state object after changing it.
 */
internal fun DiffSessionState.snapshot(): DiffSession = DiffSession(files.toMap())
