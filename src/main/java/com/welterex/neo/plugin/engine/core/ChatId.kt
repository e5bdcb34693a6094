/*
 * Gives a chat's string identifier its own type, usually without a wrapper allocation.
 */
package com.welterex.neo.plugin.engine.core

@JvmInline
value class ChatId(val value: String)
