/*
 * Backend id given to every replay configuration built by the replay use case.
 */
package com.welterex.neo.frontend.chat.application.usecase

internal const val REPLAY_BACKEND_ID = "replay"
